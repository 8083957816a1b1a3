/*
 * Serializable holder of one category's number and name and four score values: previous goal,
 * current score, average and next goal, with accessors and no logic.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * A child's scores in one reading category of the test result.
 */
public class BabyTestRecord implements Serializable {
    private int categoryNo;
    private String categoryName;
    private int preGoal;
    private int currentScore;
    /**
     * A boxed Double, so it can be null where the int scores default to 0; unboxing a null average
     * throws NullPointerException.
     */
    private Double averageScore;
    private int nextGoal;

    public int getCategoryNo() {
        return categoryNo;
    }

    public void setCategoryNo(int categoryNo) {
        this.categoryNo = categoryNo;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getPreGoal() {
        return preGoal;
    }

    public void setPreGoal(int preGoal) {
        this.preGoal = preGoal;
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    public Double getAverageScore() {
        return averageScore;
    }

    public void setAverageScore(Double averageScore) {
        this.averageScore = averageScore;
    }

    public int getNextGoal() {
        return nextGoal;
    }

    public void setNextGoal(int nextGoal) {
        this.nextGoal = nextGoal;
    }
}
