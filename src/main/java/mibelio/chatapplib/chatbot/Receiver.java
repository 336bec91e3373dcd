/*
 * Callbacks a TaiwaSocket drives: init at construction, then each line read.
 */
package mibelio.chatapplib.chatbot;

public interface Receiver {
    void receiveMessage(String message);
    void receiveData(String dataStr);
    void init(TaiwaSocket tSocket);
}
