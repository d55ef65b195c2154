/*
 * Bundles consumer and producer Kafka properties; both default to empty.
 */
package io.ralraro.kafka.config

import java.util.Properties

data class KafkaExternalConfig(
    val consumerProperties: Properties = Properties(),
    val producerProperties: Properties = Properties(),
)
