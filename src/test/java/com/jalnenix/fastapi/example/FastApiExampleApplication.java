/*
 * Boots the example app, scanning both the core and example packages, so the core configurations,
 * the registrar and DemoService are all picked up.
 */
package com.jalnenix.fastapi.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：扫描 fast-api core，使用内嵌 H2 数据库
 */
@SpringBootApplication(scanBasePackages = {"com.jalnenix.fastapi.core", "com.jalnenix.fastapi.example"})
public class FastApiExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(FastApiExampleApplication.class, args);
    }
}
