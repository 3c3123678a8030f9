/*
 * Maps objects to and from two stores by reflection over the concrete subclass's declared fields:
 * an XML text form and an SQLite table with one column per field. serialize writes one element per
 * set field. deserialize parses a response whose root holds a code element and an objects element.
 * traverseObject and reflectProperty rebuild instances by matching element names to field names.
 * createTable, Save, getFromDb and fromCursor keep the same field-to-column rule, so createTable
 * must run before rows are saved or read. The requestCode read during deserialize is what
 * getReturnCode later reports.
 */
package com.lannora.businesslogic.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.lannora.businesslogic.managers.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses must have a public no-arg constructor, because traverseObject and fromCursor create
 * instances with newInstance.
 */
public abstract class XMLObject extends BaseObject {

	
	//Shared props
	public long Id;
	/**
	 * These shared fields are reached only through reflectProperty's fallback lookup; serialize
	 * and the table code read the subclass's own declared fields, so only Id is written out or
	 * stored among them.
	 */
	public String ClassName;
	public String CreatedBy;
	public String UpdatedBy;
	public Date CreatedAt;
	public String UpdatedAt;
	public String Tag;

	/**
	 * Set from the response's code element by deserialize and returned by getReturnCode.
	 */
	public int requestCode;
	
	/**
	 * Overrides the table name; null means the class's simple name is used.
	 */
	protected String tableName = null;
	
	//Shared public methods
	public String serialize()
	{
		// With no Context, Date fields are left out of the XML.
		return serialize(null);
	}
	
	/**
	 * Builds the element by hand: the Id is always written, then one child per declared field that
	 * has a value. Zero int, long and double values, null Strings, null lists and null nested
	 * objects produce no child, while booleans always do. For a subclass Foo with count=3 and name
	 * "a", the result is <Foo><Id>0</Id><count>3</count><name><![CDATA[a]]></name></Foo>, with
	 * fields in the order reflection returns them.
	 */
	@Override
	public String serialize(Context aContext)
	{
		StringBuilder xml = new StringBuilder();
		
		Field[] fields = getClass().getDeclaredFields();
		
		String value = null;
		
		xml.append("<" + getClass().getSimpleName() + ">");
		xml.append("<Id>" + Id + "</Id>");
		
		
		for(Field field:fields)
		{
            // Reset for each field so a value from the previous field is never written under this
            // name.
            value = null;
			Type type = field.getGenericType();
			// Set for nested objects, whose own element already carries their class name.
			boolean skipFieldNameInXml = false;
			try {
					if (type == int.class) {
						Integer intVal = field.getInt(this);
						if (intVal != 0)
							value = intVal.toString();
					} else if (type == boolean.class) {
                        value = field.getBoolean(this) + "";
                    } else if (type == double.class) {
                        Double doubleVal = field.getDouble(this);
                        if (doubleVal != 0)
                            value = doubleVal.toString();
                    } else if (type == long.class) {
                        Long longVal = field.getLong(this);
                        if (longVal != 0)
                            value = longVal.toString();
                    } else if (type == String.class) {
                        value = (String)field.get(this);
                        // CDATA lets the text hold < and & without escaping.
                        if (value != null)
                            value = "<![CDATA[" + value + "]]>";
                    }
                    else if(type == Date.class)
                    {
                    	// Dates are formatted with the device's long date format and time format,
                    	// which need a Context, so they are skipped when it is null.
                    	if(aContext != null){
	                    	Date date = (Date)field.get(this);
	                    	if(date != null){
	                    		String longDate = DateFormat.getLongDateFormat(aContext).format(date);
	                    		String time = DateFormat.getTimeFormat(aContext).format(date);
	                    		value = "<![CDATA[" + longDate + " " + time +"]]>";
                    		}
                    	}
                    }
                    else if(type instanceof ParameterizedType)
                    {
                    	ParameterizedType pt = (ParameterizedType) type;
                    	if(pt.getRawType() == ArrayList.class)
                    	{
                    		ArrayList<XMLObject> localObjs = (ArrayList<XMLObject>) field.get(this);
                    		if(localObjs != null){
                    			StringBuilder listXml = new StringBuilder();
	                    		for(XMLObject obj: localObjs)
	                    		{
	                    			if(obj != null)
	                    			{
	                    				// List elements are serialized without a Context, so their
	                    				// Date fields are omitted.
	                    				listXml.append(obj.serialize());
	                    			}
	                    		}
	                    		if(listXml.length() > 0)
	                    			value = listXml.toString();
                    		}
                    	}
                    }
                    else if(field.getType().getSuperclass() == XMLObject.class){
                    	skipFieldNameInXml = true;
                    	XMLObject obj = (XMLObject)field.get(this);
                    	if(obj != null)
                    		value = obj.serialize(); 
                    }
                    
                    if(value != null)
                    {
                    	// The nested object's own <ClassName> element stands in place of the
                    	// field's name.
                    	if(skipFieldNameInXml)
                    		xml.append(value);
                    	else
                    		xml.append("<" + field.getName() + ">" + value+ "</" + field.getName() + ">");
                    }
                   

                } catch (IllegalArgumentException e1) {
                    // A field that cannot be read is skipped; the rest of the element is still
                    // built.
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
		}
		
		
		xml.append("</" + getClass().getSimpleName() + ">");
		
		return xml.toString();
    }
	
    /**
     * Sets one field of currentObject from a child element whose tag is the field's name. Tags
     * matching no field, including text nodes, are ignored.
     */
    public void reflectProperty(Node property, XMLObject currentObject) {
        try {
        try {
            Field field;
            try {
                field = currentObject.getClass().getDeclaredField(property.getNodeName());
            } catch (NoSuchFieldException e1) {
                try {
                    // Falls back to the shared fields declared here, such as Id, because
                    // getDeclaredField does not search superclasses.
                    field = XMLObject.class.getDeclaredField(property.getNodeName());
                } catch (NoSuchFieldException e2) {
                	return;
                }
            }

            Type type = field.getGenericType();
            if (type == int.class) {
                // A value that does not parse throws NumberFormatException, an
                // IllegalArgumentException, which the outer catch drops, leaving the field
                // unchanged.
                field.setInt(currentObject, Integer.parseInt(property.getFirstChild().getNodeValue()));
            } else if (type == boolean.class) {
                field.setBoolean(currentObject, Boolean.parseBoolean(property.getFirstChild().getNodeValue()));
            } else if (type == double.class) {
                field.setDouble(currentObject, Double.parseDouble(property.getFirstChild().getNodeValue()));
            } else if (type == long.class) {
                field.setLong(currentObject, Long.parseLong(property.getFirstChild().getNodeValue()));
            } else if (type == Date.class) {
                // Expects month/day/four-digit year followed by 12-hour time and an AM/PM marker;
                // text in any other form sets the field to null.
                SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
                Date dateValue = null;
				try {
					dateValue = dateFormat.parse(property.getFirstChild().getNodeValue());
				} catch (DOMException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
                field.set(currentObject, dateValue);
            } else if (type == String.class) {
                field.set(currentObject, property.getFirstChild().getNodeValue());
            }
            else if(type instanceof ParameterizedType)
            {
            	ParameterizedType pt = (ParameterizedType) type;
            	if(pt.getRawType() == ArrayList.class)
            	{
            		ArrayList<XMLObject> subObjects = new ArrayList<XMLObject>();
            		
            		// Every child node, element or not, is passed on, and traverseObject returns
            		// null for one whose name matches no class, so the list can hold null entries.
            		NodeList xmlChilds = property.getChildNodes();

                    for (int i = 0; i < xmlChilds.getLength(); i++) {

                        subObjects.add(traverseObject(xmlChilds.item(i)));
                    }
                    
                    // Replaces any existing list rather than appending to it.
                    field.set(currentObject, subObjects);
            	}
            }
            else {
               
                //search for an entire object
            	NamedNodeMap attributes = property.getAttributes();
            	if(attributes != null)
            	{
            		Node typeNode = attributes.getNamedItem("nodeType");
                    // Only elements marked with a nodeType attribute of object (any case) are
                    // rebuilt as nested objects; other elements leave the field untouched.
                    if (typeNode != null && typeNode.getNodeValue().equalsIgnoreCase("object")) {
                        field.set(currentObject, traverseObject(property));
                    }
                    
            	}
            	else
            	{
            		System.err.println("Could not resolve type " + type.getClass().getSimpleName() + " for \"" + property.getNodeName() + "\" in " + currentObject.getClass().getSimpleName());
                }
            }
        

        } catch (IllegalArgumentException e1) {
            // ignored, the value does not fit the field
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e1) {
            // ignored, the node has no value
        }
        } catch (SecurityException e4) {
            
            //We couldn't access the field, probably hidden
            System.err.println("Hidden field \"" + property.getNodeName() + "\" in " + currentObject.getClass().getSimpleName());
          }
    }
    
    /**
     * Builds an instance for one element: this class if the tag equals its simple name, otherwise
     * a class of that name in com.lannora.baseobjects. A public no-arg constructor is required, and
     * any failure returns null.
     */
    public XMLObject traverseObject(Node parentElement) {

        NodeList properties = parentElement.getChildNodes();

        XMLObject newObject = null;
       
            try {
            	 // A tag equal to this class's own name reuses this class, so no package lookup is
            	 // needed for it.
            	 if(parentElement.getNodeName().equals(getClass().getSimpleName()))
                 {
            		 newObject = getClass().newInstance();
                 }
            	 else{
	                // Any other tag must name a class in this package, otherwise the exception
	                // path returns null.
	                Class<?> xmlClass = Class.forName("com.lannora.baseobjects." + parentElement.getNodeName());
	                newObject = (XMLObject) xmlClass.newInstance();
                 }
            } catch (Exception e) {
                             
                e.printStackTrace();
                return null;
           }

       

        // Each child goes to reflectProperty, which skips those that match no field, so whitespace
        // text nodes are harmless here.
        for (int i = 0; i < properties.getLength(); i++) {

            Node property = properties.item(i);
            reflectProperty(property, newObject);


        }

        return newObject;
    }
    
    /**
     * Returns a list of the objects under the root's objects element and stores the code element's
     * value in requestCode. Parser or SAX failures are printed and yield the list built so far,
     * possibly empty.
     */
    @Override
    public Object deserialize(InputStream inputStream) throws IOException
    {
    	ArrayList<BaseObject> objects = new ArrayList<BaseObject>();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
		try {
			// Rejects DOCTYPE declarations where the parser supports the feature; otherwise
			// parsing goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// not supported by every parser
		}
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document doc = db.parse(new InputSource(inputStream));
			// Merges adjacent text nodes so each property's value is read as a single first child.
			doc.getDocumentElement().normalize();

			
			//get the root, xml

            NodeList xmlChilds = doc.getDocumentElement().getChildNodes();

            for(int x= 0; x < xmlChilds.getLength(); x++)
            {
            	Node xmlChild = xmlChilds.item(x);
            	
            	String xmlChildName = xmlChild.getNodeName();
            	// Tag names at this level are compared without regard to case.
            	if(xmlChildName.equalsIgnoreCase("code"))
            	{
            		this.requestCode = new Integer(xmlChild.getFirstChild().getNodeValue());
            	}
            	//get items
            	else if(xmlChildName.equalsIgnoreCase("objects"))
            	{
            		NodeList objectChilds = xmlChild.getChildNodes();

                    for(int y=0; y < objectChilds.getLength(); y++)
                    {
	            		Node itemNode = objectChilds.item(y);
	
	            		// Skips whitespace and other non-element nodes between items.
	            		if(itemNode.getNodeType() == Node.ELEMENT_NODE)
	            		{
	            			objects.add(traverseObject(itemNode));
	            		}
	            	}
            	}
            }
			
		} catch (ParserConfigurationException e) {e.printStackTrace();
		} catch (SAXException e) {e.printStackTrace();
        }      
		
		return objects;
    }

    /**
     * Writes the objects in the same <xml><objects> wrapper that deserialize reads, so the cache
     * can be read back with it. Each element must be a BaseObject. If createFile returns null,
     * nothing is written.
     */
    public void saveToCache(String aFilename, Vector <?>aObjects) throws IOException {

    	OutputStream os = createFile(aFilename);
        if (os != null) {
          try {

           StringBuilder xml = new StringBuilder();

           xml.append("<xml>");
            xml.append("<objects>");
            for (Iterator<?> iterator = aObjects.iterator(); iterator.hasNext();) {
        		BaseObject object = (BaseObject) iterator.next();

        		// Serialized without a Context, so Date fields are not cached.
        		xml.append(object.serialize(null));
            }
            xml.append("</objects>");
            xml.append("</xml>");

            // Encoded in the platform's default charset.
            os.write(xml.toString().getBytes());
            os.flush();
          } finally {
            // Closed in finally so the file handle is released even if writing fails.
            os.close();
          }
        }
    }
    
    
    //Base methods
    @Override
    public int getReturnCode()
    {
    	return this.requestCode;
    }
    
    
    
    /*
     * DB related, yuck
     */
   

    
    public void setTableName(String aTablename)
	{
		tableName = aTablename;
	}
	
	public void createTable(Context aContext) throws SQLException
	{
		 // The preferences file records, under the class's simple name, that its table was
		 // created, so the CREATE statement runs once per class even if tableName changes later.
		 SharedPreferences preferences = aContext.getSharedPreferences("createdTables", Context.MODE_PRIVATE);

		if(!preferences.contains(getClass().getSimpleName()))
		{
			if(tableName == null)
				tableName = getClass().getSimpleName();

			Field[] fields = getClass().getDeclaredFields();
			
			String type= "";

            // A class Foo with int count and String name gives CREATE TABLE IF NOT EXISTS Foo(Id
            // INTEGER PRIMARY KEY, count INT, name TEXT).
            String qry = "CREATE TABLE IF NOT EXISTS " +  tableName + "(";
            // INTEGER PRIMARY KEY makes Id the SQLite rowid, so an insert without Id gets a new
            // one.
            qry += "Id INTEGER PRIMARY KEY";
            for(Field field:fields)
            {
              	Type tp = field.getGenericType();

           		// Dates are stored as millisecond counts, matching toContentValues and fromCursor.
           		if(tp == Date.class)
           			type = "LONG";
           		else
           		{
           			// Other types use their uppercased Java name, such as INT or BOOLEAN; SQLite
           			// accepts any type name here.
           			type = field.getType().getSimpleName().toUpperCase();
           			if(type.equals("STRING"))
           				type = "TEXT";
           		}
           	
            	qry += ", " + field.getName() + " " + type;
            }
            
            qry += ")";
            System.out.println("generated query: " + qry);
            SQLiteDatabase sqdb = DatabaseManager.getSharedObject(aContext).getWritableDatabase();            
            try {
            	sqdb.execSQL(qry);
            	
                // The flag is recorded only after execSQL succeeds, so a failed creation is tried
                // again on the next call.
                SharedPreferences.Editor editor = preferences.edit();
 			    editor.putBoolean(getClass().getSimpleName(), true);
 			   editor.commit();
            }
            catch(Exception ex)
            {
            	System.out.println(ex);
            }
            finally
            {
            	sqdb.close();
            }
            
		}

	}
	
	/**
	 * Inserts this object's fields as a new row and returns its row ID, or -1 when a constraint
	 * such as a duplicate Id rejects it.
	 */
	public long Save(SQLiteDatabase sqdb) throws SQLException {
		if (tableName == null) {
			tableName = getClass().getSimpleName();
		}

		long queryResult = -1;
		try {
			queryResult = sqdb.insertOrThrow(tableName, null, toContentValues(sqdb));
		} catch (SQLiteConstraintException ex) {
			System.out.println("Duplicated row detected "+getClass().getSimpleName()+":"+Id);
		}
		
		return queryResult;
	}
	
	/**
	 * Runs SELECT * on this class's table, with the optional where clause taking its ?
	 * placeholders from selectionArgs. Returns null, not an empty list, when no row matches.
	 */
	public <T> ArrayList<T> getFromDb(Context aContext, String aWhereClause, String[] selectionArgs) throws IllegalAccessException, InstantiationException
	{ 
		SQLiteDatabase sqdb = DatabaseManager.getSharedObject(aContext).getReadableDatabase();

		String whereClause = (aWhereClause != null) ? (" WHERE " + aWhereClause) : "";
		
		Cursor c = sqdb.rawQuery("SELECT * FROM " + getTableName() + whereClause, selectionArgs);
		ArrayList<T> result = null;
		
		try {
			if (c.getCount() > 0)
				result = fromCursor(c);
		} finally {
			// The cursor is closed even when building the objects throws.
			c.close();
		}
		
		return result;

	}
	
	/**
	 * Builds one new instance per remaining cursor row, reading each declared field from the
	 * column of the same name and the Id from the Id column.
	 */
	public <T> ArrayList<T> fromCursor(Cursor cursor) throws IllegalAccessException, InstantiationException {
		Type type;
		Field[] fields = getClass().getDeclaredFields();
		
		ArrayList<T> values = new ArrayList<T>();

		while (cursor.moveToNext()) {
			Object obj = getClass().newInstance();
			((XMLObject) obj).Id = cursor.getLong(cursor.getColumnIndex("Id"));

			for (Field field : fields) {
				type = field.getGenericType();
				
				try {
					// Booleans come back as integers, with 1 meaning true, which is how
					// ContentValues stores them.
					if (type == boolean.class)
						field.set(obj, cursor.getInt(cursor.getColumnIndex(field.getName())) == 1 ? true : false);
					else if (type == byte.class)
						field.setByte(obj, (byte) cursor.getInt(cursor.getColumnIndex(field.getName())));
					else if (type == double.class)
						field.setDouble(obj, cursor.getDouble(cursor.getColumnIndex(field.getName())));
					else if (type == float.class)
						field.setFloat(obj, cursor.getFloat(cursor.getColumnIndex(field.getName())));
					else if (type == int.class)
						field.setInt(obj, cursor.getInt(cursor.getColumnIndex(field.getName())));
					else if (type == long.class)
						field.setLong(obj, cursor.getLong(cursor.getColumnIndex(field.getName())));
					else if (type == short.class)
						field.setShort(obj, cursor.getShort(cursor.getColumnIndex(field.getName())));
					else if (type == String.class)
						field.set(obj, cursor.getString(cursor.getColumnIndex(field.getName())));
					else if (type == Date.class)
						field.set(obj, new Date(cursor.getLong(cursor.getColumnIndex(field.getName()))));
					else if (type == getClass().getSuperclass()) {
						Object newObj = getClass().getSuperclass().newInstance();
						// The nested object is read from this row; the cursor then returns to it.
						int position = cursor.getPosition();
						// Stepping back one row makes the nested call's first moveToNext land on
						// the current row, so element 0 of its result is built from it. From row
						// 2, the cursor moves to 1, the nested call reads rows 2 to the end, and
						// the cursor is restored to 2.
						cursor.moveToPosition(position - 1);
						ArrayList<Object> nested = ((XMLObject) newObj).fromCursor(cursor);
						// Restoring the position lets the outer loop continue with the next row.
						cursor.moveToPosition(position);
						field.set(obj, nested.get(0));
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			values.add((T) obj);
		}
		return values;
	}
	
	
	public String getTableName(){
		// Unlike Save and createTable, this does not store the default in tableName.
		return (tableName != null ) ? tableName : getClass().getSimpleName();
	}
	
	/**
	 * Collects column values for Save using the same field-to-column rule as createTable; list and
	 * nested-object fields are not stored.
	 */
	private ContentValues toContentValues(SQLiteDatabase sqdb){
		
		ContentValues values = new ContentValues();
		
		Type type;
 
		Field[] fields = getClass().getDeclaredFields();

		// A zero Id is left out so SQLite assigns the rowid.
		if(Id != 0)
			values.put("Id", Id);
		
		for (Field field : fields) {
			type = field.getGenericType();
			try {
				if (type == boolean.class)
					values.put(field.getName(), field
							.getBoolean(this));
				else if (type == byte.class)
					values.put(field.getName(), field
							.getByte(this));
				else if (type == double.class)
					values.put(field.getName(), field.getDouble(this));
				else if (type == float.class)
					values
							.put(field.getName(), field
									.getFloat(this));
				else if (type == int.class)
					values.put(field.getName(), field.getInt(this));
				else if (type == long.class)
					values.put(field.getName(), field.getLong(this));
				else if (type == short.class)
					values
							.put(field.getName(), field
									.getShort(this));
				else if (type == String.class)
					values.put(field.getName(), (String) field.get(this));
				else if(type == Date.class)
					values.put(field.getName(), field.get(this) == null ? null : ((Date) field.get(this)).getTime());
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}
		
		return values;
	}
	
	
}
