/*
 * Holds a category's Id, name and int pic as a mutable bean. Id and name start as empty strings
 * rather than null, and pic starts at zero.
 */
package com.solsanor.model;

public class Category {

    private String Id="";
    private String name="";
    private int pic;

    public String getId() {
        return Id;
    }

    public String getName() {
        return name;
    }

    public int getPic() {
        return pic;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPic(int pic) {
        this.pic = pic;
    }
}
