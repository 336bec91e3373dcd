package hima.app.alpaga.mamatomo.data.food;

/**
 * One nutrition element of a meal, with its daily objective in grams.
 */
public class Food {

    /**
     * The element's name as read from the food_elements resource.
     */
    private String elementName;
    private double minValue;
    private double maxValue;
    /**
     * The grams entered for this meal. FoodFragment saves only elements whose value is above zero.
     */
    private double value;
    /**
     * Public fields, so the database maps them without getters.
     */
    public String foodName;
    public double completion;

    /**
     * Empty constructor for the database
     */
    public Food() {
    }

    /**
     * Constructor
     * @param elementName the element name
     * @param minValue the daily minimum in grams
     * @param maxValue the daily maximum in grams
     */
    public Food(String elementName, double minValue, double maxValue) {
        this.elementName = elementName;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getElementName() {
        return elementName;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setCompletion(double completion) {
        this.completion = completion;
    }
}
