/*
 * Builds a space-separated text payload and sends it as an SMS through the Java ME messaging API
 * on a background thread, then reports the outcome to a SoundListener. Callers fill the buffer
 * with buildMessage, then call start2, whose thread runs run. run opens the connection, sends,
 * notifies the listener, and closes everything in its finally block.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private String phoneNumber;

    private String header;

    private String label;

    /**
     * Each buildMessage call appends without clearing, so calling it twice sends both payloads
     * joined together.
     */
    private StringBuffer message;

    private SoundListener listener;

    private MessageConnection connection;

    public SmsSender(String phoneNumber, String header, String label,
            SoundListener aListener) {
        this.phoneNumber = phoneNumber;
        this.header = header;
        this.label = label;
        this.message = new StringBuffer();
        listener = aListener;
    }

    /**
     * Token order: header, the literal 115, source number, checksum, x, y, placing time, rtp,
     * expRate, hp, pp, then the checksum repeated as the last token.
     */
    public void buildMessage(String sourcePhoneNumber, String checksum, String x,
            String y, String pointPlacingTime, String rtp, String expRate,
            String hp, String pp) {
        message.append(header);
        message.append(" ");
        message.append("115");
        message.append(" ");
        message.append(sourcePhoneNumber);
        message.append(" ");
        message.append(checksum);
        message.append(" ");
        message.append(x);
        message.append(" ");
        message.append(y);
        message.append(" ");
        message.append(pointPlacingTime);
        message.append(" ");
        message.append(rtp);
        message.append(" ");
        message.append(expRate);
        message.append(" ");
        message.append(hp);
        message.append(" ");
        message.append(pp);
        message.append(" ");
        message.append(checksum);
    }

    public void start2() {
        (new Thread(this)).start();
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // After close the listener is null, so no notification may follow it.
        listener = null;
        connection = null;
    }

    public void run() {
        try {
            connection = (MessageConnection) Connector
                    .open("sms://" + phoneNumber);
            if (connection != null) {
                TextMessage message = (TextMessage) connection
                        .newMessage(MessageConnection.TEXT_MESSAGE);
                message.setAddress("sms://" + phoneNumber);
                message.setPayloadText(this.message.toString());
                System.out.println("phoneNumber:" + phoneNumber + " message:"
                        + this.message.toString());
                connection.send(message);
                // onStart(0) fires only after send returns without throwing.
                listener.onStart(0, "");
            }
            else {
                listener.onStop(0, "");
            }
        }
        catch (Exception e) {
            // An exception from open, newMessage or send reports status -1, unlike the
            // null-connection case, which reports 0.
            listener.onStop(-1, "");
            e.printStackTrace();
        }
        finally {
            // Runs after the listener call, so the notification reaches the listener before close
            // clears it.
            close();
        }
    }
}
