/*
 * Holds an optional id and the four edge coordinates of a rectangle.
 */
package app.data;

public class Measurements
{
    public Integer id;

    public double left,top,right, bottom;
}
