package hima.app.alpaga.mamatomo.data.food;

import java.util.ArrayList;
import java.util.List;

/**
 * A meal of the food diary
 */
public class Repas {

    /**
     * Set from the database key, both when saving and after reading, so it always matches the
     * record's key.
     */
    public String id;
    public String userID;
    public String foodName;
    public String foodPicture;
    /**
     * Private fields reach the database only through their getters.
     */
    private String type;
    // ServerValue.TIMESTAMP when written, the time as a Long when read back.
    private Object date;
    // Stays empty when the database holds no element for this meal.
    private List<Food> usedFood = new ArrayList<>();

    /**
     * Empty constructor for the database
     */
    public Repas() {
    }

    /**
     * Constructor
     * @param id the meal key
     * @param userID the owner's id
     * @param type the meal type
     * @param foodName the meal name
     * @param foodPicture the picture name, "0" when none
     * @param date the date
     * @param usedFood the elements of the meal
     */
    public Repas(String id, String userID, String type, String foodName, String foodPicture, Object date, List<Food> usedFood) {
        this.id = id;
        this.userID = userID;
        this.type = type;
        this.foodName = foodName;
        this.foodPicture = foodPicture;
        this.date = date;
        // The list is kept as given, not copied. saveRepas passes a new list on each save.
        this.usedFood = usedFood;
    }

    public String getType() {
        return type;
    }

    public Object getDate() {
        return date;
    }

    public List<Food> getUsedFood() {
        return usedFood;
    }
}
