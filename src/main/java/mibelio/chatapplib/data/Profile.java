/*
 * Plain holder for one user profile that Preferences copies its static fields into and out of;
 * fields are private with getters only, so the values are fixed by whichever constructor was used.
 */
package mibelio.chatapplib.data;

public class Profile {
    private String id;
    /**
     * These initial values survive only through the no-argument and id-only constructors; the full
     * constructor overwrites every field, including with null.
     */
    private String name = "(*_*)";
    private String profileID = "";
    private String sex = "0";
    private String age = "20";
    private String place = "";
    private String profile = "";
    private double lat = -1;
    private double lng = -1;
    private int point = 0;

    public Profile() {

    }

    public Profile(String id) {
        this.id = id;
    }

    /**
     * point comes before lat and lng here, unlike the field order, so positional callers must
     * match this order.
     */
    public Profile(String id, String name, String profileID, String sex, String age, String place, String profile, int point, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.profileID = profileID;
        this.sex = sex;
        this.age = age;
        this.place = place;
        this.profile = profile;
        this.point = point;
        this.lat = lat;
        this.lng = lng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfileID() {
        return profileID;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getPlace() {
        return place;
    }

    public String getProfile() {
        return profile;
    }

    public int getPoint() {
        return point;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
