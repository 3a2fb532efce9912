/*
 * Copies records from topics on a source Kafka cluster to mapped topics on a target cluster, with
 * one Runnable TopicCopier per enabled mapping, submitted to a shared thread pool at startup and
 * stopped at shutdown. Each copier subscribes with a source consumer, polls batches, filters each
 * record through a per-mapping sequential check, sends accepted records synchronously to the
 * target and commits source offsets after a full batch. Before consuming, a copier with an active
 * check reads the last record on the target topic to seed its baseline value. Per-copier counters
 * feed Micrometer gauges, a once-a-minute stats log and the snapshot returned by getTopicStatuses.
 */
package com.landetia.focus.service.kafkacopy.component;

import com.landetia.focus.service.kafkacopy.config.KafkaTopicCopyConfig;
import com.landetia.focus.service.kafkacopy.config.KafkaTopicCopyConfig.SequentialCheck;
import com.landetia.focus.service.kafkacopy.config.KafkaTopicCopyConfig.TopicMapping;
import com.landetia.protobuf.ltg.ld.LdOuterClass.Ld;
import com.landetia.protobuf.ltg.ld.LdOuterClass.LdBatch;
import com.landetia.protobuf.ltg.regstatd2.RegionStatusReportOuterClass.RegionStatusReport;
import com.landetia.time.Nanoval;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * Kafka topic copier.
 * <p>
 * Each topic copier runs in its own thread, consuming from source and producing
 * to target cluster. Sequential ordering is enforced based on the configured
 * sequentialCheck strategy.
 */
@SuppressWarnings("java:S6813")
@Component
@Slf4j
public class TopicCopyComponent {
	private final KafkaTopicCopyConfig config;
	private final ConsumerFactory<byte[], byte[]> sourceConsumerFactory;
	private final ConsumerFactory<byte[], byte[]> targetConsumerFactory;
	private final KafkaTemplate<byte[], byte[]> targetKafkaTemplate;

	private final MeterRegistry meterRegistry;
	private final ExecutorService executorService;
	/**
	 * Keyed by source topic name; filled only in start and read by stop, getCopiedCount and
	 * getTopicStatuses.
	 */
	private final Map<String, TopicCopier> copiers = new HashMap<>();

	public TopicCopyComponent(final KafkaTopicCopyConfig config,
	                          @Qualifier("sourceConsumerFactory") final ConsumerFactory<byte[], byte[]> sourceConsumerFactory,
	                          @Qualifier("targetConsumerFactory") final ConsumerFactory<byte[], byte[]> targetConsumerFactory,
	                          final KafkaTemplate<byte[], byte[]> targetKafkaTemplate, final MeterRegistry meterRegistry) {
		this.config = config;
		this.sourceConsumerFactory = sourceConsumerFactory;
		this.targetConsumerFactory = targetConsumerFactory;
		this.targetKafkaTemplate = targetKafkaTemplate;
		this.meterRegistry = meterRegistry;
		// Cached thread pool scales up for new topics and reuses idle threads.
		// Since we have a fixed list of topics, this will eventually have one
		// thread per topic.
		this.executorService = Executors.newCachedThreadPool();
	}

	@PostConstruct
	public void start() {
		log.info("Starting Kafka Topic Copy Service");
		log.info("Source cluster: {}", config.getSource().getBootstrapServers());
		log.info("Target cluster: {}", config.getTarget().getBootstrapServers());

		// With a null or empty topic list the map stays empty, so getTopicStatuses returns an
		// empty list and getCopiedCount returns -1.
		if (config.getTopics() == null || config.getTopics().isEmpty()) {
			log.warn("No topics configured for copying");
			return;
		}

		// Start a copier thread for each topic mapping
		for (final TopicMapping mapping : config.getTopics()) {
			if (!mapping.isEnabled()) {
				log.info("Skipping disabled topic mapping: {} -> {}", mapping.getSourceTopicName(), mapping.getTargetTopicName());
				continue;
			}

			log.info("Starting copier for: {} -> {}", mapping.getSourceTopicName(), mapping.getTargetTopicName());

			final TopicCopier copier = new TopicCopier(mapping.getSourceTopicName(), mapping.getTargetTopicName(), sourceConsumerFactory,
					targetConsumerFactory, targetKafkaTemplate, meterRegistry, mapping.getSequentialCheck());

			// Registered before submission, so stop() reaches the copier even if its thread has
			// not begun.
			copiers.put(mapping.getSourceTopicName(), copier);
			executorService.submit(copier);
		}

		log.info("Started {} topic copier(s)", copiers.size());
	}

	/**
	 * Each copier's running flag is cleared first, so loops exit at their next check (a poll waits
	 * at most 500 ms). Only copiers still busy after 3 seconds, for example waiting on a send, are
	 * interrupted by shutdownNow.
	 */
	@PreDestroy
	public void stop() {
		log.info("Stopping Kafka Topic Copy Service");

		copiers.values().forEach(TopicCopier::stop);
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(3, TimeUnit.SECONDS)) {
				log.warn("Executor service did not terminate in time, forcing shutdown");
				executorService.shutdownNow();
			}
		} catch (final InterruptedException e) {
			log.error("Interrupted while waiting for executor service to terminate", e);
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}

		log.info("Kafka Topic Copy Service stopped");
	}

	/**
	 * A copier owns one source consumer at a time on a single pool thread; stop() writes running
	 * from another thread, and getTopicStatuses reads the counters, sequentialCheck and running
	 * from another thread.
	 */
	static class TopicCopier implements Runnable {
		private final String sourceTopic;
		private final String targetTopic;
		private final ConsumerFactory<byte[], byte[]> sourceConsumerFactory;
		private final ConsumerFactory<byte[], byte[]> targetConsumerFactory;
		private final KafkaTemplate<byte[], byte[]> producer;

		/**
		 * messagesCopied counts records acknowledged by the target; lastMinuteCount holds the
		 * delta computed at the last stats boundary.
		 */
		private final AtomicLong messagesCopied = new AtomicLong(0);
		private final AtomicLong lastMinuteCount = new AtomicLong(0);
		/**
		 * Counts records filtered out by the sequential check, plus the keyless record that
		 * disables a KEY_LONG check.
		 */
		private final AtomicLong messagesRejected = new AtomicLong(0);
		private final AtomicLong lastMinuteRejectedCount = new AtomicLong(0);
		/**
		 * Not final: a KEY_LONG check switches itself to DISABLE for the rest of the copier's life
		 * when a record has no key.
		 */
		private SequentialCheck sequentialCheck;
		/**
		 * Volatile because stop() writes it from another thread while the copier thread reads it.
		 */
		private volatile boolean running = true;

		/**
		 * Counter values at the previous stats log, used for per-minute deltas; they persist
		 * across consumer restarts.
		 */
		private long messagesCopiedLast;
		private long messagesRejectedLast;
		/**
		 * Last accepted sequential value. Null means no baseline, so the next record with an
		 * extractable value is accepted. One value is shared by all source partitions.
		 */
		private Long previousSequentialVal;
		/**
		 * Wall-clock millisecond at which the next stats line is due.
		 */
		private long nextLogTime;

		public TopicCopier(final String sourceTopic, final String targetTopic, final ConsumerFactory<byte[], byte[]> sourceConsumerFactory,
		                   final ConsumerFactory<byte[], byte[]> targetConsumerFactory, final KafkaTemplate<byte[], byte[]> producer,
		                   final MeterRegistry meterRegistry, final SequentialCheck sequentialCheck) {
			this.sourceTopic = sourceTopic;
			this.targetTopic = targetTopic;
			this.sourceConsumerFactory = sourceConsumerFactory;
			this.targetConsumerFactory = targetConsumerFactory;
			this.producer = producer;
			this.sequentialCheck = sequentialCheck;

			// Gauges are named after the target topic, e.g. target "out" gives
			// "out.messages.total", and read the atomic counters when sampled.
			meterRegistry.gauge(targetTopic + ".messages.last.minute", Tags.empty(), lastMinuteCount, AtomicLong::get);
			meterRegistry.gauge(targetTopic + ".messages.total", Tags.empty(), messagesCopied, AtomicLong::get);
			meterRegistry.gauge(targetTopic + ".messages.rejected.last.minute", Tags.empty(), lastMinuteRejectedCount, AtomicLong::get);
			meterRegistry.gauge(targetTopic + ".messages.rejected.total", Tags.empty(), messagesRejected, AtomicLong::get);
			// Constant gauge of 1 whose tag carries the source topic name next to the target-named
			// metrics.
			meterRegistry.gauge(targetTopic + ".source.topic", Tags.of("source.topic", sourceTopic), 1);
		}

		/**
		 * Outer retry loop: each pass creates a fresh source consumer, which try-with-resources
		 * closes on every exit. A true result from runCopierLoop or an interrupt ends the copier.
		 * Any other exception is logged and retried after a pause unless handleCopierException
		 * says to stop. The loop also ends once running is false.
		 */
		@Override
		public void run() {
			while (running) {
				try (Consumer<byte[], byte[]> consumer = sourceConsumerFactory.createConsumer()) {
					if (runCopierLoop(consumer)) {
						break;
					}
				} catch (final InterruptedException ie) {
					handleInterruptedException(ie);
					break;
				} catch (final Exception e) {
					if (handleCopierException(e)) {
						break;
					}
				}
			}

			cleanup();
		}

		/**
		 * Seeds the baseline and the stats clock on every start, so after a failure the baseline
		 * is re-read from the target. An exception from that read escapes before subscribing.
		 * Returns true when pollAndProcess saw running off, and false when this loop's own check
		 * ends it; run stops in both cases.
		 */
		private boolean runCopierLoop(final Consumer<byte[], byte[]> consumer) throws InterruptedException {
			initializePreviousValue();
			initializeStatsLogging();

			consumer.subscribe(Collections.singletonList(sourceTopic));
			log.info("Subscribed to source topic: {}", sourceTopic);

			while (running) {
				logPeriodicStats();
				if (pollAndProcess(consumer)) {
					return true;
				}
			}

			return false;
		}

		private void handleInterruptedException(final InterruptedException ie) {
			Thread.currentThread().interrupt();
			log.info("Copier thread interrupted for {} -> {}, shutting down", sourceTopic, targetTopic);
		}

		/**
		 * Rounds now down to the start of its minute, e.g. 125,000 ms becomes 120,000, so the
		 * first logPeriodicStats call logs at once.
		 */
		private void initializeStatsLogging() {
			final long now = System.currentTimeMillis();
			final long millisInMinute = TimeUnit.MINUTES.toMillis(1);
			nextLogTime = now - (now % millisInMinute);
		}

		/**
		 * Called once per poll iteration. nextLogTime advances by exactly one minute per log, so
		 * after a stall of several minutes the following calls each log in turn, each reporting
		 * only what changed since the previous call.
		 */
		private void logPeriodicStats() {
			final long now = System.currentTimeMillis();
			if (now >= nextLogTime) {
				final long currentMessagesCopied = messagesCopied.get();
				final long copiedDiff = currentMessagesCopied - messagesCopiedLast;
				lastMinuteCount.set(copiedDiff);
				messagesCopiedLast = currentMessagesCopied;

				final long currentMessagesRejected = messagesRejected.get();
				final long rejectedDiff = currentMessagesRejected - messagesRejectedLast;
				lastMinuteRejectedCount.set(rejectedDiff);
				messagesRejectedLast = currentMessagesRejected;

				log.info("Stats for {} -> {}: Copied {} (total {}), Rejected {} (total {})", sourceTopic, targetTopic, copiedDiff, currentMessagesCopied, rejectedDiff,
						currentMessagesRejected);

				nextLogTime += TimeUnit.MINUTES.toMillis(1);
			}
		}

		/**
		 * Returns true only when running is off, telling the caller to stop. An empty poll of up
		 * to 500 ms returns false, so the caller can log stats and re-check running. The commit
		 * runs only after every record of the batch was handled; an exception from copyRecord
		 * skips it.
		 */
		private boolean pollAndProcess(final Consumer<byte[], byte[]> consumer) throws InterruptedException {
			if (!running) {
				return true;
			}

			final ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(500));

			if (records.isEmpty()) {
				return false;
			}

			log.debug("Received {} records from topic: {}", records.count(), sourceTopic);

			for (final ConsumerRecord<byte[], byte[]> record : records) {
				if (!running) {
					// Leaving mid-batch skips the commit, so records already sent from this batch
					// are not committed here.
					return true;
				}
				copyRecord(record);
			}

			try {
				consumer.commitSync();
			} catch (final CommitFailedException cfe) {
				log.warn("Commit failed for topic copier {} -> {}", sourceTopic, targetTopic, cfe);
			}
			return false;
		}

		/**
		 * Returns true to end the copier if the thread is interrupted. Otherwise it waits up to 10
		 * seconds in 20 steps of 500 ms, leaving early once stop() clears running, and returns
		 * false so run retries.
		 */
		private boolean handleCopierException(final Exception e) {
			if (Thread.currentThread().isInterrupted()) {
				Thread.currentThread().interrupt();
				return true;
			}
			log.error("Error in topic copier for {} -> {}. Retrying in 10 seconds...", sourceTopic, targetTopic, e);
			try {
				for (int i = 0; i < 20; i++) {
					if (!running) {
						break;
					}
					TimeUnit.MILLISECONDS.sleep(500);
				}
				return false;
			} catch (final InterruptedException ie) {
				Thread.currentThread().interrupt();
				return true;
			}
		}

		/**
		 * Records that fail the sequential check are dropped, yet their offsets are committed with
		 * the batch. The send waits for the target's acknowledgement, so records go one at a time
		 * in poll order and messagesCopied counts only acknowledged ones.
		 */
		private void copyRecord(final ConsumerRecord<byte[], byte[]> record) throws InterruptedException {
			try {
				if (!isSequential(record)) {
					return;
				}

				// Propagate headers
				final ProducerRecord<byte[], byte[]> producerRecord = new ProducerRecord<>(targetTopic, record.key(), record.value());
				// No partition is set on the producer record, so the producer chooses the target
				// partition.
				record.headers().forEach(h -> producerRecord.headers().add(h.key(), h.value()));

				// Block until the send has completed
				producer.send(producerRecord).get();

				messagesCopied.incrementAndGet();
				if (log.isDebugEnabled()) {
					log.debug("Copied message #{} from {} partition {} offset {} to {}", messagesCopied.get(), sourceTopic, record.partition(), record.offset(), targetTopic);
				}
			} catch (final InterruptedException ie) {
				Thread.currentThread().interrupt();
				// Ends the copier.
				running = false;
				throw ie;
			} catch (final ExecutionException ee) {
				log.error("Execution failure sending message from {} to {} partition {} offset {}", sourceTopic, targetTopic, record.partition(), record.offset(),
						ee);
				// The unchecked wrapper escapes pollAndProcess before the commit and sends run
				// into its retry path; the same holds for the two catches below.
				throw new RuntimeException("Failed to copy message (execution)", ee);
			} catch (final KafkaException ke) {
				log.error("Kafka failure sending message from {} to {} partition {} offset {}", sourceTopic, targetTopic, record.partition(), record.offset(),
						ke);
				throw new RuntimeException("Failed to copy message (kafka)", ke);
			} catch (final Exception e) {
				log.error("Unexpected failure sending message from {} to {} partition {} offset {}", sourceTopic, targetTopic, record.partition(), record.offset(),
						e);
				throw new RuntimeException("Failed to copy message (unexpected)", e);
			}
		}

		/**
		 * Skipped when the check is DISABLE, leaving any existing baseline as it is. Any failure
		 * is rethrown unchecked, which run treats as retryable, so copying does not start until
		 * the target can be read.
		 */
		private void initializePreviousValue() {
			if (sequentialCheck == SequentialCheck.DISABLE) {
				return;
			}

			log.info("Initializing last sequential value for {} from target topic {}", sourceTopic, targetTopic);

			try (Consumer<byte[], byte[]> targetConsumer = targetConsumerFactory.createConsumer()) {
				fetchAndSetPreviousValue(targetConsumer);
			} catch (final Exception e) {
				throw new RuntimeException("Target Kafka cluster not ready for initialization", e);
			}
		}

		/**
		 * Leaves previousSequentialVal null when the target has no non-empty partition or its last
		 * record yields no value.
		 */
		private void fetchAndSetPreviousValue(final Consumer<byte[], byte[]> targetConsumer) {
			final var latest = assignAndFindLatestPartition(targetConsumer);
			if (latest == null) {
				log.info("Target topic {} is empty, starting with no previous value", targetTopic);
				previousSequentialVal = null;
				return;
			}

			previousSequentialVal = findLastRecordValue(targetConsumer, latest.partition(), latest.offset());

			if (previousSequentialVal != null) {
				log.info("Initialized previous value for {} to {} ({})", sourceTopic, previousSequentialVal, Nanoval.formatUtc(previousSequentialVal));
			}
		}

		private record PartitionOffset(TopicPartition partition, long offset) {}

		/**
		 * Assigns all target partitions and picks the one with the highest end offset above zero;
		 * e.g. end offsets {0: 10, 1: 0, 2: 25} give partition 2 at 25. On equal offsets the first
		 * one met in map iteration wins. Returns null if partitionsFor gives nothing or every
		 * partition is empty.
		 */
		private PartitionOffset assignAndFindLatestPartition(final Consumer<byte[], byte[]> targetConsumer) {
			final List<PartitionInfo> partitionInfos = targetConsumer.partitionsFor(targetTopic);
			if (partitionInfos == null || partitionInfos.isEmpty()) {
				log.warn("No partitions found for target topic {}", targetTopic);
				return null;
			}

			final List<TopicPartition> partitions = partitionInfos.stream().map(p -> new TopicPartition(targetTopic, p.partition())).collect(Collectors.toList());
			targetConsumer.assign(partitions);
			final Map<TopicPartition, Long> endOffsets = targetConsumer.endOffsets(partitions);

			// Find the non-empty partition with the highest end offset
			TopicPartition latestPartition = null;
			long maxOffset = -1;

			for (final var entry : endOffsets.entrySet()) {
				if (entry.getValue() > 0 && entry.getValue() > maxOffset) {
					maxOffset = entry.getValue();
					latestPartition = entry.getKey();
				}
			}

			return (latestPartition != null) ? new PartitionOffset(latestPartition, maxOffset) : null;
		}

		/**
		 * nextOffset is an end offset, so the last record is at nextOffset - 1 (25 gives 24). If
		 * nothing arrives within 5 seconds the result is null, meaning no baseline; otherwise the
		 * last record of the returned batch is used.
		 */
		private Long findLastRecordValue(final Consumer<byte[], byte[]> targetConsumer, final TopicPartition partition, final long nextOffset) {
			// Seek to the last record and poll for it
			targetConsumer.seek(partition, nextOffset - 1);

			final ConsumerRecords<byte[], byte[]> records = targetConsumer.poll(Duration.ofSeconds(5));
			if (records.isEmpty()) {
				return null;
			}

			ConsumerRecord<byte[], byte[]> lastRecord = null;
			for (final ConsumerRecord<byte[], byte[]> record : records) {
				lastRecord = record;
			}

			return (lastRecord != null) ? extractSequentialValue(lastRecord) : null;
		}

		/**
		 * Returns null for a missing key or value, for DISABLE and for any parse failure. KEY_LONG
		 * reads the key as decimal text in the platform charset, e.g. the bytes of "42" give 42.
		 * Both report times are multiplied by 1,000,000 (7 gives 7,000,000), while the DATA_LD
		 * time is used unscaled.
		 */
		private Long extractSequentialValue(final ConsumerRecord<byte[], byte[]> record) {
			try {
				return switch (sequentialCheck) {
					case KEY_LONG -> {
						final byte[] key = record.key();
						yield key != null ? Long.parseLong(new String(key)) : null;
					}
					case DATA_REGIONSTATUSREPORT -> {
						final byte[] value = record.value();
						if (value != null) {
							final var report = RegionStatusReport.parseFrom(value);
							yield report.getEndTime().getTime() * 1000000L;
						}
						yield null;
					}
					case DATA_LD -> {
						final byte[] value = record.value();
						if (value != null) {
							final var ld = Ld.parseFrom(value);
							yield ld.getTime().getTime();
						}
						yield null;
					}
					case DATA_LDBATCH -> {
						final byte[] value = record.value();
						if (value != null) {
							final var batch = LdBatch.parseFrom(value);
							yield batch.getPacketInfo().getSystemTime().getTime() * 1000000L;
						}
						yield null;
					}
					default -> null;
				};
			} catch (final Exception e) {
				// Extraction failure is one of many rejection reasons.
				// The caller (isSequential) logic will treat null as a rejection
				// and increment the rejection counter.
				log.debug("Failed to extract sequential value from last record: {}", e.getMessage());
				return null;
			}
		}

		/**
		 * Returns whether to copy the record and advances the baseline on acceptance. A value must
		 * be strictly greater than the baseline: with a baseline of 100, 100 is rejected and 101
		 * is accepted and becomes the new baseline. Missing or unparseable values reach the catch
		 * and are counted once each in messagesRejected.
		 */
		boolean isSequential(final ConsumerRecord<byte[], byte[]> record) {
			if (sequentialCheck == SequentialCheck.DISABLE) {
				return true;
			}

			try {
				// A keyless record under KEY_LONG is counted as rejected yet still copied, and it
				// turns off checking for all later records of this copier.
				if (sequentialCheck == SequentialCheck.KEY_LONG && record.key() == null) {
					messagesRejected.incrementAndGet();
					log.warn("Topic {} did not provide key for message, DISABLING sequential checks!", sourceTopic);
					sequentialCheck = SequentialCheck.DISABLE;
					return true;
				}

				final Long currentVal = extractSequentialValue(record);
				// Missing value is treated as non-sequential (not copied downstream)
				if (currentVal == null)
					throw new IllegalArgumentException("Could not extract sequential value");

				// Record not newer than last seen
				if (previousSequentialVal != null && currentVal <= previousSequentialVal) {
					messagesRejected.incrementAndGet();
					if (log.isDebugEnabled()) {
						log.debug("Rejected message with non-sequential value {} - {} (prev: {} - {}) from {} using strategy {}", currentVal,
								Nanoval.formatUtc(currentVal), previousSequentialVal, Nanoval.formatUtc(previousSequentialVal), sourceTopic, sequentialCheck);
					}
					return false;
				}

				// The baseline advances before the send; if the send fails, the restart re-reads
				// the baseline from the target.
				previousSequentialVal = currentVal;
				return true;
			} catch (final Exception e) {
				messagesRejected.incrementAndGet();
				log.warn("Rejected message from {} due to check failure ({}): {}", sourceTopic, sequentialCheck, e.getMessage());
				return false;
			}
		}

		/**
		 * Only clears the flag; the copier thread notices it at its next check, and a poll or send
		 * already under way is not cut short.
		 */
		public void stop() {
			log.info("Stopping copier for {} -> {} (copied {} messages)", sourceTopic, targetTopic, messagesCopied.get());
			running = false;
		}

		private void cleanup() {
			log.info("Copier cleanup for topic: {}", sourceTopic);
		}
	}

	/**
	 * @param sourceTopic source topic name of the mapping
	 * @return Number of copied messages or -1 if topic mapping does not exist.
	 */
	public long getCopiedCount(final String sourceTopic) {
		final var c = copiers.get(sourceTopic);
		return (c == null) ? -1 : c.messagesCopied.get();
	}

	/**
	 * Point-in-time view. Each field is read separately, so the counts may come from slightly
	 * different moments.
	 */
	public record TopicStatus(
			String sourceTopic,
			String targetTopic,
			long messagesCopiedTotal,
			long messagesCopiedLastMinute,
			long messagesRejectedTotal,
			long messagesRejectedLastMinute,
			SequentialCheck sequentialCheck,
			boolean running
	) {}

	/**
	 * One entry per started copier, in HashMap iteration order; disabled mappings never appear.
	 */
	public List<TopicStatus> getTopicStatuses() {
		return copiers.values().stream().map(c -> new TopicStatus(
				c.sourceTopic,
				c.targetTopic,
				c.messagesCopied.get(),
				c.lastMinuteCount.get(),
				c.messagesRejected.get(),
				c.lastMinuteRejectedCount.get(),
				c.sequentialCheck,
				c.running
		)).collect(Collectors.toList());
	}
}
