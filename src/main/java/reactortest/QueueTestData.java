/*
 * Pairs an integer value with a StressProducer recorded as its source.
 */
package reactortest;

class QueueTestData  {
	int value;
	StressProducer source;

	QueueTestData(int v, StressProducer s) {
		value = v;
		source = s;
	}
}
