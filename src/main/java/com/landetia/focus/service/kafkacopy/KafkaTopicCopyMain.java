/*
 * Spring Boot entry point; its component scan covers the sub-packages that hold the topic copying
 * service and its actuator info contributor.
 */
package com.landetia.focus.service.kafkacopy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class KafkaTopicCopyMain {
	public static void main(final String[] args) {
		SpringApplication.run(KafkaTopicCopyMain.class, args);
	}
}
