package com.solsanor.classes.date.calendar;

/**
 * Exception thrown when a specified month is out of the valid range.
 * <p>
 * This exception is a subclass of {@link java.lang.RuntimeException}.
 */
public class MonthOutOfRangeException extends RuntimeException{

    /**
     * A fixed value keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = 1871328381608677472L;

    /**
     * Constructs a new {@code MonthOutOfRangeException} with no detail message.
     */
    public MonthOutOfRangeException(){
        // Unchecked, so callers need not declare it. The message stays null.
        super();
    }

    /**
     * Constructs a new {@code MonthOutOfRangeException} with the specified detail message.
     *
     * @param message the detail message.
     */
    public MonthOutOfRangeException(String message){
        super(message);
    }
}
