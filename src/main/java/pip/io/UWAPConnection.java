/*
 * Declares the operations of a segment connection: start, close, cut, writing segments and cycling
 * a queue.
 */
package pip.io;

public interface UWAPConnection
{
  public abstract void close();

  public abstract void cut( boolean paramBoolean );

  public abstract void start();

  public abstract int writeSegment( UWAPSegment segment );

  public abstract void cycleSegmentsDoingQueue();
}
