/*
 * A Message carrying a list of response strings, always created with read set to true; the list is
 * kept as passed.
 */
package mibelio.chatapplib.data;

import java.util.Date;
import java.util.List;

public class Question extends Message {
    private final List<String> responses;

    public Question(String id, String user, String userName, String message, List<String> responses, Date date) {
        super(id, user, userName, true, message, date);

        this.responses = responses;
    }

    public List<String> getResponses() {
        return responses;
    }
}
