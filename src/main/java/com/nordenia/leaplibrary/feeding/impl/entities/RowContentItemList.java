/*
 * Turns one JSON row into typed cell items using a parallel header list, then converts the result
 * to a value-object list or a semicolon-joined string. fromJSON pairs each row position with the
 * header at the same index, which supplies the column name and the type that picks the parser. For
 * typed columns, parse failures never escape; they fall back to a zero, epoch or false default
 * instead.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.JsonDateDecoder;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.feeding.impl.IsoDateFormat;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class RowContentItemList extends ArrayList<RowContentItem> {
	private static final long serialVersionUID = 7920122456075619617L;

	public RowContentItemList(){
	
	}
	
	/**
	 * Converts item by item in list order, so the value-object list keeps the column order of the
	 * row.
	 */
	public RowContentItemVOList toVO() {
		RowContentItemVOList vov = new RowContentItemVOList();
		int s = size();
		for (int i = 0; i < s; i++) {
			RowContentItem rci = get(i);
			RowContentItemVO vi = rci.toVO();
			vov.add(vi);
		}
		return vov;
	}
	
	/**
	 * Appends each item's value followed by a semicolon, e.g. values "a" and 5 give "a;5;", and an
	 * empty list gives "".
	 */
	public String toString(){
		String toStr = "";
		for (int i = 0; i < size(); i++) {
			RowContentItem rci = get(i);
			toStr = toStr + rci.getValue()+";";
		}
		return toStr; 
	}
	
	public void fromJSON(HeaderList headerList, JSONArray jrow) throws JSONException{
		// Empties the list so that repeated calls replace its contents rather than append to them.
		this.removeAll(this);
		Object objValue = null;		
		int jrowLength = jrow.length();
		for (int i = 0; i < jrowLength; i++) {
			RowContentItem rci = new RowContentItem();	
			objValue = null;
			//Set the column name
			String columName = headerList.get(i).getName();
			// Columns whose header has no name are skipped, so the list can be shorter than the
			// row and positions stop lining up with it.
			if(columName!=null){
				rci.setColumnName(headerList.get(i).getName());
				//Set the value type
				String type = headerList.get(i).getType();
				rci.setType(type);
				// An empty cell becomes null whatever the declared type, and a type that matches
				// no branch below also leaves the value null.
				String stringValue = jrow.getString(i);
				//Set the value
				if (stringValue.equals("")){
					objValue = null;
				}else if (type.equalsIgnoreCase("String")){ 
					objValue = stringValue;
				}else if (type.equalsIgnoreCase("Int16")){			
					try{
						objValue = Integer.valueOf(stringValue);
					}catch (Exception e) {
						objValue = 0;
					}	
				}else if (type.equalsIgnoreCase("Int32")){			
					try{
						objValue = Integer.valueOf(stringValue);
					}catch (Exception e) {
						objValue = 0;
					}
				}else if (type.equalsIgnoreCase("Int64")){						    				
					try{
						// Tries int first and widens to long only on failure, e.g. "42" stays an
						// Integer while "5000000000" overflows int and becomes a Long.
						objValue = Integer.valueOf(stringValue);
					}catch (Exception e) {
						try{
							objValue = Long.valueOf(stringValue);
						}catch (Exception ex) {
							objValue = 0;
						}
					}
				}else if (type.equalsIgnoreCase("DateTime")){ 
					try {
						objValue = IsoDateFormat.stringToDate(stringValue, 3);    
					} catch(Exception e){
						try {	
							objValue = JsonDateDecoder.formatDate(stringValue);
						}catch(Exception ex){
							// Falls back to the epoch date when neither the ISO parser nor the
							// JSON date decoder accepts the text.
							objValue = new Date(0);
						}
					}
				}else if (type.equalsIgnoreCase("Float")){
					try{
						objValue = Float.valueOf(stringValue);
					}catch(Exception e) {
						objValue =0f;
					}	
				}else if (type.equalsIgnoreCase("Double")){						    					
					try{
						objValue = Double.valueOf(stringValue);
					}catch(Exception e){ 
						objValue = 0d;
					}	
				}else if (type.equalsIgnoreCase("bool")){ 
					try{
						// Yields true only for "true" ignoring case, and false for any other text.
						objValue = Boolean.valueOf(stringValue);
					}catch(Exception e){
						objValue = Boolean.valueOf("false");
					}	
				}
				rci.setValue(objValue);			
				this.add(rci);
			}
		}		
	}

}
