package com.solsanor.classes.date.calendar;

/**
 * Exception thrown when a specified day is out of the valid range for a given month.
 * <p>
 * This exception is a subclass of {@link java.lang.RuntimeException}.
 */
public class DayOutOfRangeException extends RuntimeException{

    /**
     * A fixed value keeps the serialized form compatible between builds.
     */
    private static final long serialVersionUID = -9053871584605015203L;

    /**
     * Constructs a new {@code DayOutOfRangeException} with no detail message.
     */
    public DayOutOfRangeException(){
        // Unchecked, so callers need not declare it. The message stays null.
        super();
    }

    /**
     * Constructs a new {@code DayOutOfRangeException} with the specified detail message.
     *
     * @param message the detail message.
     */
    public DayOutOfRangeException(String message){
        super(message);
    }

}
