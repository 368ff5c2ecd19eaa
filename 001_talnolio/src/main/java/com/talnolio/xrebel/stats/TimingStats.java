/*
 * Running min, max, count and sum of long values, from which an average is derived on demand.
 */
package com.talnolio.xrebel.stats;

public class TimingStats {

  private String name;

  private long min;
  private long max;
  private long count;
  private long sum;

  protected TimingStats(String name) {
    this.name = name;
  }

  protected TimingStats(String name, long min, long max, long count, long sum) {
    this.name = name;
    this.min = min;
    this.max = max;
    this.count = count;
    this.sum = sum;
  }

  public long getMin() {
    return min;
  }

  public long getMax() {
    return max;
  }

  public long getCount() {
    return count;
  }

  public long getSum() {
    return sum;
  }

  /**
   * The first value always sets both min and max, so the zero defaults never leak in; recording 5
   * then 3 gives count 2, sum 8, min 3, max 5, average 4.0.
   */
  public void record(long val) {
    count++;
    sum += val;
    if (count == 1 || val < min) {
      min = val;
    }
    if (count == 1 || val > max) {
      max = val;
    }
  }

  public double getAverage() {
    // With nothing recorded, 0 is returned instead of dividing by zero.
    if (count == 0) {
      return 0;
    }
    return ((double)sum) / count;
  }
}
