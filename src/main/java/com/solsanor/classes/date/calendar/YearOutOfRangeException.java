package com.solsanor.classes.date.calendar;

/**
 * Exception thrown when a specified year is out of the valid range.
 * <p>
 * This exception is a subclass of {@link java.lang.RuntimeException}.
 */
public class YearOutOfRangeException extends RuntimeException{

    /**
     * A fixed value keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = -9154217686200590192L;

    /**
     * Constructs a new {@code YearOutOfRangeException} with no detail message.
     */
    public YearOutOfRangeException(){
        // Unchecked, so callers need not declare it. The message stays null.
        super();
    }

    /**
     * Constructs a new {@code YearOutOfRangeException} with the specified detail message.
     *
     * @param message the detail message.
     */
    public YearOutOfRangeException(String message){
        super(message);
    }
}
