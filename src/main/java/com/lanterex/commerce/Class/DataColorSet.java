/*
 * Pairs a float value and a name with a color string; these are set through the constructor or the
 * setters and read back through the getters.
 */
package com.lanterex.commerce.Class;

public class DataColorSet {
    private float dataValue;
    /**
     * This field is package-private, unlike the other two, so classes in this package can also
     * read it directly.
     */
    String dataName ;

    private String color;

  /**
   * Leaves the value at 0 and the name and color at null until the setters are called.
   */
  public  DataColorSet(){

    }
   public   DataColorSet(String strColor,float floDataValue ,String strDataName) {
        dataValue=floDataValue;
        dataName=strDataName;
        color=strColor;
    }
    public void setColor(String strColor){
        color=strColor;
    }
    public void setDataValue(float floDataValue){
        dataValue=floDataValue;
    }
    public void setDataName(String strDataName){
        dataName=strDataName;
    }
    public String getColor(){
        return color;
    }
    public float getDataValue(){
        return dataValue;
    }
    public String getDataName(){
        return dataName;
    }

}
