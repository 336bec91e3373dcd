/*
 * Holds one chat message whose equality rests on its id alone. Four constructors chain to the
 * six-argument one, then fill the optional public fields type, sound and premium; Question extends
 * it.
 */
package mibelio.chatapplib.data;

import java.util.Date;

public class Message {
    private final String id;
    private final String user;
    private final String userName;
    private final boolean read;
    private final String message;
    private final Date date;
    /**
     * Public and mutable, unlike the fields above; they stay null or false unless a longer
     * constructor or a caller sets them.
     */
    public String type = null;
    public String sound = null;
    public boolean premium = false;

    public Message(String id, String user, String userName, boolean read, String message, Date date) {
        this.id = id;
        this.user = user;
        this.userName = userName;
        this.read = read;
        this.message = message;
        this.date = date;
    }

    public Message(String id, String user, String userName, boolean read, String message, Date date, boolean premium) {
        this(id, user, userName, read, message, date);
        this.premium = premium;
    }

    public Message(String id, String user, String userName, boolean read, String message, Date date, String type, String sound) {
        this(id, user, userName, read, message, date);
        this.type = type;
        this.sound = sound;
    }

    public Message(String id, String user, String userName, boolean read, String message, Date date, String type, String sound, boolean premium) {
        this(id, user, userName, read, message, date, type, sound);
        this.premium = premium;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRead() {
        return read;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a Question never equals a plain Message, even
        // when both have the same id.
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // Messages without an id are only equal to themselves
        return id != null && id.equals(message.id);
    }

    @Override
    public int hashCode() {
        // Hashes only id to stay consistent with equals; every message without an id hashes to 0,
        // which is allowed because such messages only equal themselves.
        return id != null ? id.hashCode() : 0;
    }
}
