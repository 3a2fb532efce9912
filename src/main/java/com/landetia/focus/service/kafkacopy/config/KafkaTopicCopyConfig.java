/*
 * Binds the properties under the kafka-topic-copy prefix into one Spring bean holding source and
 * target cluster settings and a list of source-to-target topic name pairs, each with its own
 * enable flag and sequence-check mode.
 */
package com.landetia.focus.service.kafkacopy.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "kafka-topic-copy")
public class KafkaTopicCopyConfig {

    private KafkaClusterConfig source;
    private KafkaClusterConfig target;
    private List<TopicMapping> topics;
    private String consumerGroupId = "kafka-topic-copy-service";
    private int maxPollRecords = 500;

    @Data
    public static class KafkaClusterConfig {
        private String bootstrapServers;
        /**
         * Starts as an empty map, so a cluster with no extra properties configured still has a
         * non-null map.
         */
        private Map<String, String> properties = new HashMap<>();
    }

    @Data
    public static class TopicMapping {
        private String sourceTopicName;
        private String targetTopicName;
        private boolean enabled = true;
        /**
         * Defaults to DISABLE, which is what a mapping gets when neither this field nor the
         * boolean setter below is configured.
         */
        private SequentialCheck sequentialCheck = SequentialCheck.DISABLE;

        /**
         * Boolean alternative to setting the enum directly: true selects KEY_LONG and false
         * selects DISABLE, so the DATA_ modes can only be chosen through sequentialCheck itself.
         */
        public void setCheckSequentialKeys(boolean checkSequentialKeys) {
            if(checkSequentialKeys) {
                sequentialCheck = SequentialCheck.KEY_LONG;
            } else {
                sequentialCheck = SequentialCheck.DISABLE;
            }
        }
    }

    public static enum SequentialCheck {
        DISABLE,
        KEY_LONG,
        DATA_REGIONSTATUSREPORT,
        DATA_LD,
        DATA_LDBATCH
    }
}
