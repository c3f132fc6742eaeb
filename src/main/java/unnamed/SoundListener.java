/*
 * Callback contract notified when audio starts or stops, with an event type code and message.
 */
package unnamed;

public interface SoundListener {
	public abstract void onStart(int audioEventType, String audioEventMessage);
	public abstract void onStop(int audioEventType, String audioEventMessage);
}
