/*
 * Spring Boot entry point that scans com.lx, so the library's beans load together with the example
 * controller.
 */
package com.lx.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用: 引入本库并扫描 com.lx
 */
@SpringBootApplication(scanBasePackages = "com.lx")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
