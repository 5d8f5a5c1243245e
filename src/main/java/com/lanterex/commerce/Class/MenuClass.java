/*
 * Plain holder for a menu entry with six boxed fields, each reachable through a getter and setter
 * that only assign or return.
 */
package com.lanterex.commerce.Class;

public class MenuClass
{
    private Integer Id;
    private Integer MasterId;
    private Integer OrderNr;
    private String Explain;
    private String imageResource;
    private Integer LangNr;

    /**
     * Leaves every field null, so callers must set Id, MasterId, OrderNr and LangNr before
     * unboxing them.
     */
    public MenuClass(){}

    /**
     * Sets LangNr directly and the other fields through their setters. Both routes only assign, so
     * the result is the same.
     */
    public MenuClass(Integer Id,Integer MasterId, Integer OrderNr,Integer LangNr, String Explain, String imageResource)
    {
        this.setId(Id);
        this.setMasterId(MasterId);
        this.setOrderNr(OrderNr);
        this.LangNr= LangNr;
        this.setExplain(Explain);
        this.setImageResource(imageResource);
    }

    public Integer getId() {
        return this.Id;
    }

    public void setId(Integer id)
    {
        this.Id=id;
    }
    public Integer getMasterId() {
        return this.MasterId;
    }
    public void setMasterId(Integer masterId)
    {this.MasterId=masterId;}
    public Integer getOrderNr() {
        return this.OrderNr;
    }
    public void setOrderNr(Integer orderNr)
    {
        this.OrderNr=orderNr;
    }
    public String getExplain() {
        return this.Explain;
    }
    public void setExplain(String explain)
    {
        this.Explain=explain;
    }
    public String getImageResource() {
        return this.imageResource;
    }
    public void setImageResource(String imageResource) {
        this.imageResource = imageResource;
    }

    public Integer getLangNr() {
        return LangNr;
    }

    public void setLangNr(Integer langNr) {
        LangNr = langNr;
    }
}
