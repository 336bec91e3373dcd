/*
 * Builds placeholder chat messages: getFakeMessage picks one of the fixed bodies at random, dates
 * it with getRandomDate and sends it under the FAKE ids and USERNAME.
 */
package mibelio.chatapplib.fake;

import mibelio.chatapplib.data.Message;

import java.util.Date;
import java.util.Random;

public class FakeTools {
    public static final String FAKE = "fake";
    public static String USERNAME = "カレン";
    private static final Random rand = new Random();
    /**
     * Milliseconds in 12 hours: 1000*60*60*12 = 43,200,000.
     */
    public static final int TIMERANGE = 1000 * 60 * 60 * 12;
    public static String[] bodies = new String[]{
            "絡もう！", "友達が欲しい", "寂しいです", "よろしくお願いします", "一緒に話しましょう！", "皆は何してますか", "暇ですね",
            "いい人いないかな", "ハロー", "頭痛いです", "風邪気味かも", "変態な人は嫌だよ！"
    };

    /**
     * Returns a time up to ranges*12 hours before now. ranges must be 1 to 49: at 0 nextInt gets a
     * zero bound and throws, and at 50 the product overflows int and goes negative.
     */
    public static Date getRandomDate(int ranges) {
        long now = new Date().getTime();
        long target = rand.nextInt(ranges * TIMERANGE);
        now -= target;
        return new Date(now);
    }

    /**
     * The message is marked read and dated within the last 12 hours.
     */
    public static Message getFakeMessage() {
        String text = bodies[rand.nextInt(bodies.length)];
        return new Message(
                FAKE,
                FAKE,
                USERNAME,
                true,
                text,
                getRandomDate(1)
        );
    }
}
