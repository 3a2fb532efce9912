/*
 * Runs the whole service through its main class for each test, checking copying, sequence checks,
 * retries, actuator output and shutdown. start points both clusters at the shared embedded broker
 * and prefixes every setting with kafka-topic-copy. The shared producer writes source records,
 * read gathers target records from partition 0 with a fresh consumer, and status finds a copier's
 * TopicStatus by source topic. Most tests close their context through try-with-resources, so one
 * test's copiers do not keep consuming during the next.
 */
package com.landetia.focus.service.kafkacopy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.awaitility.Awaitility.await;

import com.landetia.focus.service.kafkacopy.component.TopicCopyComponent;
import com.landetia.focus.service.kafkacopy.component.TopicCopyComponent.TopicStatus;
import com.landetia.focus.service.kafkacopy.config.KafkaTopicCopyConfig.SequentialCheck;
import com.landetia.protobuf.ltg.ld.LdOuterClass.Ld;
import com.landetia.protobuf.ltg.ld.LdOuterClass.LdBatch;
import com.landetia.protobuf.ltg.ld.LdOuterClass.PacketInfo;
import com.landetia.protobuf.ltg.regstatd2.RegionStatusReportOuterClass.RegionStatusReport;
import com.landetia.protobuf.time.TimeOuterClass.Time;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.LongFunction;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Starts the service as its main class does, against one embedded broker that serves as source and
 * target cluster. Topics are not created on demand, so the retry test can make a send fail.
 */
@EmbeddedKafka(partitions = 1, brokerProperties = {"auto.create.topics.enable=false", "group.initial.rebalance.delay.ms=0"},
		topics = {"copy-in", "copy-out", "off-in", "key-in", "key-out", "short-in", "short-out", "rsr-in", "rsr-out", "ld-in", "ld-out",
				"batch-in", "batch-out", "retry-in", "info-in", "info-out", "stop-in", "stop-out"})
@ExtendWith(OutputCaptureExtension.class)
class KafkaTopicCopyTest {
	// The broker and producer are static because @BeforeAll runs once on the class, before any
	// test.
	private static EmbeddedKafkaBroker broker;
	private static KafkaTemplate<byte[], byte[]> producer;

	@BeforeAll
	static void clients(final EmbeddedKafkaBroker embeddedKafka) {
		broker = embeddedKafka;
		// Producer properties come from the broker's own address, so test records go to the same
		// cluster the service reads from.
		producer = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(KafkaTestUtils.producerProps(broker), new ByteArraySerializer(),
				new ByteArraySerializer()));
	}

	@Test
	void copiesEnabledMappingsWithKeysValuesAndHeaders() throws Exception {
		// The mapping topics[1] is disabled, so off-in must get no copier.
		try (var app = start("topics[0].source-topic-name=copy-in", "topics[0].target-topic-name=copy-out", "topics[1].source-topic-name=off-in",
				"topics[1].target-topic-name=off-out", "topics[1].enabled=false")) {
			final var record = new ProducerRecord<>("copy-in", bytes("k1"), bytes("v1"));
			record.headers().add("h", bytes("x"));
			producer.send(record).get();
			// A record with a null key must still be copied, with its key left null.
			send("copy-in", null, "v2");

			final var component = app.getBean(TopicCopyComponent.class);
			await().until(() -> component.getCopiedCount("copy-in") == 2);
			final var copied = read("copy-out", 2);
			assertThat(copied).extracting(r -> text(r.key()), r -> text(r.value())).containsExactly(
					tuple("k1", "v1"), tuple(null, "v2"));
			assertThat(copied.get(0).headers().lastHeader("h").value()).isEqualTo(bytes("x"));

			// The disabled mapping reports -1 instead of a count.
			assertThat(component.getCopiedCount("off-in")).isEqualTo(-1);
			assertThat(component.getTopicStatuses()).extracting(TopicStatus::sourceTopic).containsExactly("copy-in");
		}
	}

	@Test
	void keyCheckRejectsKeysNotGreaterAndNonNumericAndDisablesOnNullKey() throws Exception {
		// check-sequential-keys=true on short-in turns into the KEY_LONG check, as the last
		// assertion shows.
		try (var app = start("topics[0].source-topic-name=key-in", "topics[0].target-topic-name=key-out", "topics[0].sequential-check=KEY_LONG",
				"topics[1].source-topic-name=short-in", "topics[1].target-topic-name=short-out", "topics[1].check-sequential-keys=true")) {
			// Trace: 1 is copied, and 3 is copied because it is greater than 1. Then 2 and 3 are
			// not greater than 3, and x is not numeric, so all three are rejected. The null key
			// switches the check to DISABLE, after which null and 0 go through.
			for (final String key : Arrays.asList("1", "3", "2", "3", "x", null, "0")) {
				send("key-in", key, "v");
			}

			await().until(() -> status(app, "key-in").messagesCopiedTotal() == 4 && status(app, "key-in").messagesRejectedTotal() == 4);
			assertThat(read("key-out", 4)).extracting(r -> text(r.key())).containsExactly("1", "3", null, "0");
			assertThat(status(app, "key-in").sequentialCheck()).isEqualTo(SequentialCheck.DISABLE);
			assertThat(status(app, "short-in").sequentialCheck()).isEqualTo(SequentialCheck.KEY_LONG);
		}
	}

	/**
	 * Each target already holds a record at 1500 (ms, or ns for Ld): the copier starts from it, so
	 * 1000 is rejected and 2000 copied; a payload that does not parse is rejected.
	 */
	@Test
	void payloadChecksStartFromTheTargetsLastRecord(final CapturedOutput output) throws Exception {
		// Each builder puts the given timestamp where its check reads it: the end time of a
		// RegionStatusReport, the time of an Ld, or the packet info's system time of an LdBatch.
		final Map<String, LongFunction<byte[]>> payloads = Map.of(
				"rsr", t -> RegionStatusReport.newBuilder().setEndTime(time(t)).build().toByteArray(),
				"ld", t -> Ld.newBuilder().setTime(time(t)).build().toByteArray(),
				"batch", t -> LdBatch.newBuilder().setPacketInfo(PacketInfo.newBuilder().setSystemTime(time(t))).build().toByteArray());
		for (final var payload : payloads.entrySet()) {
			// Seeding happens before start, so the copier finds 1500 as the last target record
			// when it initializes.
			producer.send(payload.getKey() + "-out", payload.getValue().apply(1500)).get();
		}

		try (var app = start("topics[0].source-topic-name=rsr-in", "topics[0].target-topic-name=rsr-out",
				"topics[0].sequential-check=DATA_REGIONSTATUSREPORT", "topics[1].source-topic-name=ld-in", "topics[1].target-topic-name=ld-out",
				"topics[1].sequential-check=DATA_LD", "topics[2].source-topic-name=batch-in", "topics[2].target-topic-name=batch-out",
				"topics[2].sequential-check=DATA_LDBATCH")) {
			for (final var payload : payloads.entrySet()) {
				final String source = payload.getKey() + "-in";
				producer.send(source, payload.getValue().apply(1000)).get();
				producer.send(source, payload.getValue().apply(2000)).get();
				// A single 0xFF byte does not parse as any of the three messages.
				producer.send(source, new byte[] {(byte) 0xFF}).get();
			}

			for (final var payload : payloads.entrySet()) {
				final String source = payload.getKey() + "-in";
				// Per source: 1000 is not after 1500 and is rejected, 2000 is copied, and the
				// unparsable record is rejected, giving 1 copied and 2 rejected.
				await().until(() -> status(app, source).messagesCopiedTotal() == 1 && status(app, source).messagesRejectedTotal() == 2);
				// Index 1 is the copied record, because index 0 is the seeded 1500 record.
				assertThat(read(payload.getKey() + "-out", 2).get(1).value()).isEqualTo(payload.getValue().apply(2000));
			}
			// The initialized values are shown in nanoseconds. The RSR and LdBatch times are taken
			// as milliseconds, so 1500 becomes 1500000000. The Ld time is already nanoseconds and
			// stays 1500.
			assertThat(output).contains("Initialized previous value for rsr-in to 1500000000 (1970-01-01T00:00:01.500Z)",
					"Initialized previous value for ld-in to 1500 (1970-01-01T00:00:00.000001500Z)",
					"Initialized previous value for batch-in to 1500000000 (1970-01-01T00:00:01.500Z)");
		}
	}

	/**
	 * The key check is on: the failed record must not stay as the last value seen, since the target
	 * is still empty when the copier starts again.
	 */
	@Test
	void retriesAfterAFailedSendAndCopiesTheUncommittedBatchAgain(final CapturedOutput output) throws Exception {
		// retry-out does not exist yet and the broker does not create topics, so the producer
		// waits for metadata and fails after max.block.ms=1000.
		try (var app = start("target.properties.max.block.ms=1000", "topics[0].source-topic-name=retry-in", "topics[0].target-topic-name=retry-out",
				"topics[0].sequential-check=KEY_LONG")) {
			send("retry-in", "1", "a");
			send("retry-in", "2", "b");
			await().until(() -> output.getOut().contains("Error in topic copier for retry-in -> retry-out"));

			// Creating the target topic lets the next attempt resend the batch whose offsets were
			// never committed.
			broker.addTopics("retry-out");
			// The wait is longer here to leave room for the failed attempt and the restart of the
			// copier.
			await().atMost(Duration.ofSeconds(30)).until(() -> app.getBean(TopicCopyComponent.class).getCopiedCount("retry-in") == 2);
			// read returns every record in the partition, so containsExactly also proves the
			// failed attempt left no duplicates.
			assertThat(read("retry-out", 2)).extracting(r -> text(r.key())).containsExactly("1", "2");
		}
	}

	@Test
	void actuatorShowsEachCopiersStatusAndGauges() throws Exception {
		try (var app = start("topics[0].source-topic-name=info-in", "topics[0].target-topic-name=info-out", "topics[0].sequential-check=KEY_LONG")) {
			// Key 2 is copied first, so the later key 1 is not greater and is rejected.
			send("info-in", "2", "v");
			send("info-in", "1", "v");
			await().until(() -> status(app, "info-in").messagesRejectedTotal() == 1);

			// server.port=0 picks a free port, and local.server.port holds the one that was
			// actually bound.
			final String actuator = "http://localhost:" + app.getEnvironment().getProperty("local.server.port") + "/actuator/";
			final var rest = new RestTemplate();
			// The info endpoint lists the copiers under "topics", and its toString shows the
			// TopicStatus fields by name.
			assertThat(rest.getForObject(actuator + "info", Map.class).get("topics").toString()).contains("sourceTopic=info-in", "targetTopic=info-out",
					"messagesCopiedTotal=1", "messagesRejectedTotal=1", "sequentialCheck=KEY_LONG", "running=true");
			// The gauges are named after the target topic, not the source topic.
			assertThat(rest.getForObject(actuator + "metrics/info-out.messages.total", Map.class).toString()).contains("value=1.0");
			assertThat(rest.getForObject(actuator + "metrics/info-out.messages.rejected.total", Map.class).toString()).contains("value=1.0");
		}
	}

	@Test
	void closingTheContextStopsEveryCopier(final CapturedOutput output) {
		// No try-with-resources here, because closing the context is what this test checks.
		final var app = start("topics[0].source-topic-name=stop-in", "topics[0].target-topic-name=stop-out");
		await().until(() -> output.getOut().contains("Subscribed to source topic: stop-in"));
		final var component = app.getBean(TopicCopyComponent.class);

		// close must stop the copiers before it returns. Right afterwards the status shows
		// running=false, and no live thread has a TopicCopier frame on its stack.
		app.close();
		assertThat(component.getTopicStatuses()).extracting(TopicStatus::running).containsExactly(false);
		assertThat(Thread.getAllStackTraces().values()).noneMatch(
				stack -> Stream.of(stack).anyMatch(frame -> frame.getClassName().endsWith("TopicCopier")));
		assertThat(output).contains("Kafka Topic Copy Service stopped");
	}

	private static ConfigurableApplicationContext start(final String... settings) {
		// Port 0 lets tests run without port clashes, and the warn level keeps Kafka client logs
		// out of the captured output.
		final List<String> args = new ArrayList<>(List.of("--server.port=0", "--logging.level.org.apache.kafka=warn",
				"--kafka-topic-copy.source.bootstrap-servers=" + broker.getBrokersAsString(),
				"--kafka-topic-copy.target.bootstrap-servers=" + broker.getBrokersAsString()));
		Stream.of(settings).map(s -> "--kafka-topic-copy." + s).forEach(args::add);
		return SpringApplication.run(KafkaTopicCopyMain.class, args.toArray(String[]::new));
	}

	private static void send(final String topic, final String key, final String value) throws Exception {
		producer.send(topic, bytes(key), bytes(value)).get();
	}

	/** All records of the topic's one partition, once there are at least the given count. */
	private static List<ConsumerRecord<byte[], byte[]>> read(final String topic, final int count) {
		// The consumer uses the group "reader" with auto commit off and is assigned the partition
		// directly. This avoids any group rebalance, and seekToBeginning makes each call read from
		// offset 0.
		try (Consumer<byte[], byte[]> consumer = new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps("reader", "false", broker),
				new ByteArrayDeserializer(), new ByteArrayDeserializer()).createConsumer()) {
			final var partition = new TopicPartition(topic, 0);
			consumer.assign(List.of(partition));
			consumer.seekToBeginning(List.of(partition));
			final List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
			// Polling goes on until at least count records have arrived, so the list can hold more
			// than count.
			await().until(() -> {
				consumer.poll(Duration.ofMillis(200)).forEach(records::add);
				return records.size() >= count;
			});
			return records;
		}
	}

	private static TopicStatus status(final ConfigurableApplicationContext app, final String sourceTopic) {
		// orElseThrow fails the test when no copier runs for the source topic.
		return app.getBean(TopicCopyComponent.class).getTopicStatuses().stream().filter(s -> s.sourceTopic().equals(sourceTopic)).findFirst()
				.orElseThrow();
	}

	private static Time time(final long time) {
		return Time.newBuilder().setTime(time).build();
	}

	private static byte[] bytes(final String text) {
		// null passes through, so tests can send records without a key.
		return text == null ? null : text.getBytes();
	}

	private static String text(final byte[] bytes) {
		// Both bytes and text use the platform's default charset, so they round-trip each other's
		// values.
		return bytes == null ? null : new String(bytes);
	}
}
