package filters;

import java.util.ArrayList;

/**
 * The search screen's filter: chosen category names and one choice ("" for none) in each of the
 * four option groups of the filter sheet (complexity, duration, completion, rating).
 */
public class SearchFilter {
    private ArrayList<String> categories = new ArrayList<>();
    private String firstChoice = "";
    private String secondChoice = "";
    private String thirdChoice = "";
    private String fourthChoice = "";

    public ArrayList<String> getCategories() { return categories; }
    public void setCategories(ArrayList<String> categories) { this.categories = categories; }
    public String getFirstChoice() { return firstChoice; }
    public void setFirstChoice(String firstChoice) { this.firstChoice = firstChoice; }
    public String getSecondChoice() { return secondChoice; }
    public void setSecondChoice(String secondChoice) { this.secondChoice = secondChoice; }
    public String getThirdChoice() { return thirdChoice; }
    public void setThirdChoice(String thirdChoice) { this.thirdChoice = thirdChoice; }
    public String getFourthChoice() { return fourthChoice; }
    public void setFourthChoice(String fourthChoice) { this.fourthChoice = fourthChoice; }
}
