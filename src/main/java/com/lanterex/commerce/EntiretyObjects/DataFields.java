/*
 * Holds a document's lines as an array of field sets. The array grows by one on each AppendLine
 * call, and every new line is built from the column list read at construction. A new line's
 * LOGICALREF is one more than the previous line's, or 1 for the first line. For the tables named
 * in LineTableName, the line-number fields take the line's 1-based position. In those tables, one
 * listener shared by all lines watches LINETYPE and GLOBTRANS so that it can fill in PARENTLNREF.
 */
package com.lanterex.commerce.EntiretyObjects;

import com.lanterex.commerce.Datatable.Column;
import app.erp.records.DocType;

import java.util.Arrays;
import java.util.List;

public class DataFields implements IDataFields{

    
    /**
     * Waits until it has seen both a LINETYPE and a GLOBTRANS change, acts on the pair, then
     * resets both to -1. A line with LINETYPE 2 and GLOBTRANS 0 gets the LOGICALREF of the last
     * line seen with LINETYPE 0.
     */
    IBusinessObjectEventArgsListener listener = new IBusinessObjectEventArgsListener() {
        @Override
		public void OnChanged(Object Sender, BusinessObjectEventArgs event) {
            if (event.PropertyName().equals("LINETYPE"))
                lineType = (Integer)event.objValue();
            if (event.PropertyName().equals("GLOBTRANS"))
                globTrans = (Integer)event.objValue();
            if (lineType == 0)
                LastLogref = lineOf(Sender).DBFieldByName("LOGICALREF").AsInteger();

            if (lineType != -1 && globTrans != -1) {
                if (lineType == 2 && globTrans == 0)
                    lineOf(Sender).DBFieldByName("PARENTLNREF").SetValue(LastLogref);
                lineType = -1;
                globTrans = -1;
            }
        }
    };

    /**
     * Returns the line whose field list contains the sender, or the current line at ItemIndex when
     * no line matches.
     */
    private IFields lineOf(Object Sender) {
        for (IFields line : DS)
            if (line.FList().contains(Sender))
                return line;
        return DS[ItemIndex];
    }
	
	
	int LastLogref=0;
	/**
	 * A value of -1 means this half of the LINETYPE/GLOBTRANS pair has not arrived yet.
	 */
	int lineType=-1;
	int globTrans=-1;

    String[] LineTableName = new String[] { "STLINE", "ORFLINE" };

    int ItemIndex  = -1;
    public IFields[] DS=new Fields[0];
    private String TableName=null;
    List<Column> table;
	
    public DataFields(String LineName) {
    	TableName=LineName;
        // LineName must match a DocType constant, or valueOf throws IllegalArgumentException.
        table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.valueOf(LineName).toString());
    }

    public IFields Get(Integer linenr){
        return DS[linenr];
    }

    public int RecordCount(){
        return DS.length;
    }
    
    public IFields[] GetFields() {
    	return DS;
    }
    
    public String TableName() {
    	return TableName;
    }
    /**
     * ItemIndex stays equal to DS.length - 1, so DS[ItemIndex] is always the line just added. For
     * example, if the previous line's LOGICALREF is 5, the new line gets 6.
     */
    public void AppendLine() {
        ItemIndex++;
        DS = Arrays.copyOf(DS, DS.length + 1);
        DS[ItemIndex] = new Fields();
        for (Column dc : table) {
        	DS[ItemIndex].Add(new Field(dc.getColumName(), (Object)null, dc.getColumType()));
            if ("LOGICALREF".equals(dc.getColumName())) {
                if (ItemIndex > 0)
                    DS[ItemIndex].DBFieldByName("LOGICALREF").SetValue(DS[ItemIndex - 1].DBFieldByName("LOGICALREF").AsInteger() + 1);
                else
                    DS[ItemIndex].DBFieldByName("LOGICALREF").SetValue(1);
            }

            // True only when this object's table is one of the line tables.
            Boolean StficheOrOrfline = false;
            for (String s : LineTableName) {
                if (s.equals(this.TableName)) {
                    StficheOrOrfline = true;
                    break;
                }
            }

            if (StficheOrOrfline) {
                if ("LINETYPE".equals(dc.getColumName()) || "GLOBTRANS".equals(dc.getColumName())) {
                    for(IField ıField : DS[ItemIndex].FList())
                    	if(ıField.Name().equals(dc.getColumName()))
                    		ıField.addBusinessObjectEventArgsListenerDispatcher(listener);
                }
                // Both numbers are 1-based, so the third appended line gets 3.
                if ("STFICHELNNO".equals(dc.getColumName()))
                    DS[ItemIndex].DBFieldByName("STFICHELNNO").SetValue(ItemIndex + 1);
                if ("LINENO_".equals(dc.getColumName()))
                    DS[ItemIndex].DBFieldByName("LINENO_").SetValue(ItemIndex + 1);
            }
        }
    }

}
