/*
 * Pairs an integer id with a name; toString returns only the name, so text displays show the name.
 */
package app.data;

public class IdNamePair   {

    public int id;
    public String name;

    public IdNamePair(){

    }

    public IdNamePair(int id, String name){
        this.id =  id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
