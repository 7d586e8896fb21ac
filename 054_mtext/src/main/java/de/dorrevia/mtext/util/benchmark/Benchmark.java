/*
 * Measures wall-clock time since construction or the last reset() and reports it together with the
 * JVM heap in use, as one line tagged with the id.
 */
package de.dorrevia.mtext.util.benchmark;

public class Benchmark {
	long lastTime = 0;

	int m_id = 0;

	Runtime r;

	public Benchmark() {
		r = Runtime.getRuntime();
		reset();
	}

	public Benchmark(int id) {
		this();
		m_id = id;
	}

	public void reset() {
		lastTime = System.currentTimeMillis();
	}

	public String get(String message) {
		long totalmem = r.totalMemory();
		long currentmem = r.freeMemory();
		long ellapsed = System.currentTimeMillis() - lastTime;
		// Used memory is totalMemory minus freeMemory, e.g. 64 MB total and 40 MB free give 24 MB
		// used; a null message leaves out the msg part.
		return "### " + m_id + " time= " + ellapsed + " ms: used= " + (totalmem - currentmem) + " b: total= " + totalmem
				+ " b" + ((message != null) ? " msg= " + message : "");
	}

	public String get() {
		return get(null);
	}

	public long getEllapsed() {
		return System.currentTimeMillis() - lastTime;
	}

	public void print(String tag) {
		System.out.println(get(tag));
	}

	public void print() {
		print(null);
	}
}
