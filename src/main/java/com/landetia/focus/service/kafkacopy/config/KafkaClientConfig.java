/*
 * Builds the Kafka clients that copy raw bytes from a source cluster to a target cluster, all
 * driven by KafkaTopicCopyConfig. The source gets a byte-array consumer factory, and the target
 * gets a consumer factory, a producer factory and a KafkaTemplate over that producer factory.
 * Every factory takes its properties from clientProperties.
 */
package com.landetia.focus.service.kafkacopy.config;

import com.landetia.focus.service.kafkacopy.config.KafkaTopicCopyConfig.KafkaClusterConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * Kafka clients of both clusters. Each cluster's properties are laid over the settings made here.
 * The source consumer's auto commit stays off: the copier commits each batch itself once it is sent.
 */
@Configuration
public class KafkaClientConfig {

    @Bean
    public ConsumerFactory<byte[], byte[]> sourceConsumerFactory(final KafkaTopicCopyConfig config) {
        // Map.of rejects null values, so a missing group id or max poll records fails at startup.
        // With "earliest", a group that has no committed offset starts from the oldest record of
        // the source topic.
        final Map<String, Object> settings = Map.of(
                ConsumerConfig.GROUP_ID_CONFIG, config.getConsumerGroupId(),
                ConsumerConfig.MAX_POLL_RECORDS_CONFIG, config.getMaxPollRecords(),
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest",
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        return new DefaultKafkaConsumerFactory<>(clientProperties(config.getSource(), settings), new ByteArrayDeserializer(),
                new ByteArrayDeserializer());
    }

    @Bean
    public ConsumerFactory<byte[], byte[]> targetConsumerFactory(final KafkaTopicCopyConfig config) {
        // The target consumer gets no settings of its own, only the bootstrap servers and the
        // target cluster's properties.
        return new DefaultKafkaConsumerFactory<>(clientProperties(config.getTarget(), Map.of()), new ByteArrayDeserializer(), new ByteArrayDeserializer());
    }

    @Bean
    public ProducerFactory<byte[], byte[]> targetProducerFactory(final KafkaTopicCopyConfig config) {
        return new DefaultKafkaProducerFactory<>(clientProperties(config.getTarget(), Map.of()), new ByteArraySerializer(), new ByteArraySerializer());
    }

    @Bean
    public KafkaTemplate<byte[], byte[]> targetKafkaTemplate(final ProducerFactory<byte[], byte[]> targetProducerFactory) {
        return new KafkaTemplate<>(targetProducerFactory);
    }

    /**
     * Properties are merged in a fixed order: settings first, then bootstrap servers, then the
     * cluster's properties. Later entries replace earlier ones, so a cluster property can override
     * both. For example, target.properties.max.block.ms=1000 reaches the target producer
     * unchanged.
     */
    private static Map<String, Object> clientProperties(final KafkaClusterConfig cluster, final Map<String, Object> settings) {
        // The settings are copied because Map.of returns an immutable map and the puts below would
        // fail on it.
        final Map<String, Object> properties = new HashMap<>(settings);
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, cluster.getBootstrapServers());
        properties.putAll(cluster.getProperties());
        return properties;
    }
}
