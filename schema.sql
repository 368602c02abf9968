CREATE DATABASE IF NOT EXISTS hawk;
CREATE USER IF NOT EXISTS 'hawk'@'localhost' IDENTIFIED BY 'hawk';
GRANT ALL PRIVILEGES ON hawk.* TO 'hawk'@'localhost';
USE hawk;

CREATE TABLE IF NOT EXISTS devices (
    device_id INT AUTO_INCREMENT PRIMARY KEY,
    terminal_id VARCHAR(20) NOT NULL,
    phone_no VARCHAR(20),
    serial_no VARCHAR(40)
);

CREATE TABLE IF NOT EXISTS vehicles (
    vehicle_id INT AUTO_INCREMENT PRIMARY KEY,
    plate_no VARCHAR(20) NOT NULL,
    device_id INT
);

CREATE TABLE IF NOT EXISTS scheduled_commands (
    id INT AUTO_INCREMENT PRIMARY KEY,
    terminal_id VARCHAR(20) NOT NULL,
    command VARCHAR(255) NOT NULL,
    response VARCHAR(255) NULL,
    count INT NOT NULL DEFAULT 0,
    update_time DATETIME NULL
);
