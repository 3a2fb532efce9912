/*
 * Adds the status list from TopicCopyComponent to the Spring Boot actuator info output under the
 * "topics" key, building it anew on each info request.
 */
package com.landetia.focus.service.kafkacopy.component;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.stereotype.Component;

@Component
public class KafkaTopicCopyInfoContributor implements InfoContributor {
	private final TopicCopyComponent topicCopyComponent;

	public KafkaTopicCopyInfoContributor(final TopicCopyComponent topicCopyComponent) {
		this.topicCopyComponent = topicCopyComponent;
	}

	@Override
	public void contribute(final Info.Builder builder) {
		builder.withDetail("topics", topicCopyComponent.getTopicStatuses());
	}
}
