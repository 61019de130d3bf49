/*
 * Parses the text of a PDF417 driver-license barcode into a map for the wizard pages. The text is
 * split into lines, and each line starts with a three-letter element id such as DCS, followed by
 * its value. Ids listed in allKeys are collected first. Selected ones are then trimmed or
 * reformatted and stored under entries of
 * PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS at fixed indices. The static allKeys
 * list is shared by all calls and refilled on each parse.
 */
package com.garrobex.iscanbrowser.utils;

import android.util.Log;

import com.garrobex.iscanbrowser.wizard.PageCtrlWithNameMappingActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PDF417Parser {
    /**
     * Only the ids added in fillKeysList are read by the parser. The other constants here are
     * never matched.
     */
    public static final  String Customer_Id_Number = "DAQ";
    public static final  String Customer_Family_Name = "DCS";
    public static final  String Customer_First_Name = "DAC";
    public static final  String Customer_Full_Name = "DAA";
    public static final  String Customer_Middle_Name = "DAD";
    public static final  String Customer_Given_Name = "DCT";

    public static final  String Name_Suffix = "DCU";
    public static final  String Date_Of_Birth = "DBB";
    public static final  String Sex = "DBC";

    public static final  String Height = "DAU";
    public static final  String Weight = "DCE";
    public static final  String Eye_Color = "DAY";

    public static final  String Street_Address_1 = "DAG";
    public static final  String Street_Address_2 = "DAH";
    public static final  String City = "DAI";
    public static final  String Jurisdction_Code = "DAJ";
    public static final  String Postal_Code = "DAK";

    public static final  String Street_Address_1_optional = "DAL";
    public static final  String Street_Address_2_optional = "DAM";

    public static final  String Expiration_Date = "DBA";
    public static final  String Issue_Date = "DBD";
    public static final  String Class = "DCA";
    public static final  String Restrictions = "DCB";
    public static final  String Endorsements = "DCD";
    public static final  String Vehicle_Code = "DCH";
    public static final  String Document_Discriminator = "DCF";
    public static final  String Country_Identification = "DCG";

    public static final  String Transaction_Types = "ZWC";
    public static final  String WA_SPECIFIC_ENDORSMENT = "ZWB";
    public static final  String Under_18_Until = "ZWD";
    public static final  String Under_21_Until = "ZWE";
    public static final  String Revision_Date = "ZWF";
    public static final  String Control_Number = "ZWA";
    /**
     * Ids the parser accepts; fillKeysList appends to this list on each parse call.
     */
    static ArrayList<String> allKeys = new ArrayList<String>();


    /**
     * Adds the eleven ids the parser keeps, and a line starting with any other id is dropped.
     */
    private static void fillKeysList() {
        allKeys.add(Customer_First_Name);
        allKeys.add(Customer_Given_Name);
        allKeys.add(Customer_Family_Name);
        allKeys.add(Sex);
        allKeys.add(Date_Of_Birth);
        allKeys.add(Name_Suffix);
        allKeys.add(Street_Address_1);
        allKeys.add(Street_Address_2);
        allKeys.add(Postal_Code);
        allKeys.add(City);
        allKeys.add(Jurisdction_Code);
    }
    public static HashMap<String, String> parsePDF417AndMakeMapping(String rawString)
    {
        HashMap<String, String>parsedMap = new HashMap<String, String>();
        HashMap<String, String>finalMap = new HashMap<String, String>();
        fillKeysList();
        // Splits on LF or CRLF, so a lone CR does not start a new line.
        String[]array = rawString.split("\\r?\\n");

        for (int index = 0; index < array.length; index++) {
            String line = array[index];
            // The first element shares the header line, and the text after the last "DL" is taken
            // as that element. For example, "ANSI 636000090002DL00410278DLDAQ123" is cut to
            // "DL00410278DLDAQ123" and split into "", "00410278" and "DAQ123", which leaves
            // "DAQ123".
            if (line.contains("ANSI") && line.contains("DL")) {
                line = line.substring(line.indexOf("DL"));
                String[] dlString = line.split("DL");
                if(dlString.length>1) line = dlString[dlString.length-1];
            }
            // A line must be longer than its id to carry a value, e.g. "DCSSMITH" gives key DCS
            // and value SMITH. Values equal to "None" in any letter case are skipped.
            if (line.length() > 3) {
                String key = line.substring(0, 3);
                String value = line.substring(3);
                if (allKeys.contains(key) && !value.equalsIgnoreCase("None")) {
                    // A later line with the same id overwrites the earlier value.
                    parsedMap.put(allKeys.get(allKeys.indexOf(key)), value);
                }
            }

            Log.e("RESULT ","<<>>"+array[index]);
        }
        Log.e("TAG","SO MAY BE FINAL RESULT");

        // Each collected id is copied under its label, and an id missing from the barcode leaves
        // its label out of the result.
        if(parsedMap.containsKey(Customer_Family_Name)) {
            Log.v("TAG", "users family name:" + parsedMap.get(Customer_Family_Name));
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[2], parsedMap.get(Customer_Family_Name).trim());
        }
        if(parsedMap.containsKey(Name_Suffix)) {
            Log.v("TAG","Surname name:"+parsedMap.get(Name_Suffix));
            // Unlike the other fields, the suffix is stored without trimming.
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[5],parsedMap.get(Name_Suffix));
        }
        if(parsedMap.containsKey(Street_Address_1)) {
            Log.v("TAG","Address line 1 :"+parsedMap.get(Street_Address_1));
            try {
                String key = parsedMap.get(Street_Address_1).trim();
                finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[6], key );
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(parsedMap.containsKey(Street_Address_2)) {
            String key = parsedMap.get(Street_Address_2).trim();
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[7],key);
        }

        if(parsedMap.containsKey(City)) {
            Log.v("TAG","City:"+parsedMap.get(City));
            String key = parsedMap.get(City).trim();
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[9],key);
        }
        if(parsedMap.containsKey(Jurisdction_Code)) {
            Log.v("TAG","State:"+parsedMap.get(Jurisdction_Code));
            String key = parsedMap.get(Jurisdction_Code).trim();
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[10],key);
        }
        if(parsedMap.containsKey(Postal_Code)) {
            Log.v("TAG","Pin Code:"+parsedMap.get(Postal_Code));
            // Keeps at most the first five characters, e.g. "981011234" becomes "98101".
            String key = parsedMap.get(Postal_Code).substring(0,Math.min(5, parsedMap.get(Postal_Code).length())).trim();
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[8],key);
        }
        if(parsedMap.containsKey(Date_Of_Birth)) {
            Log.v("TAG", "Birth Date    :" + parsedMap.get(Date_Of_Birth));
            String key  = parsedMap.get(Date_Of_Birth);
            // Inserts slashes after the second and fourth characters, e.g. "01311980" becomes
            // "01/31/1980". The value must have at least four characters.
            key = key.substring(0,2)+"/"+key.substring(2,4)+"/"+key.substring(4);
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[4],key);
        }
        if(parsedMap.containsKey(Sex)) {
            Log.v("TAG","Sex:"+(parsedMap.get(Sex).trim().equals("1")? "Male" : "Female"));
            // Only a trimmed value of exactly "1" maps to Male, and every other value maps to
            // Female.
            String key = (parsedMap.get(Sex)).trim().equals("1") ? "Male" : "Female";
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[3],key);
        }
        if(parsedMap.containsKey(Customer_First_Name)) {
            String key = parsedMap.get(Customer_First_Name).trim();
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[1],key);
        }
        // Runs after the first-name branch and writes the same label index 1, so a given name,
        // when present, replaces the first name.
        if(parsedMap.containsKey(Customer_Given_Name)) {
            String key = parsedMap.get(Customer_Given_Name).trim();
            finalMap.put(PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[1],key);
        }
        return finalMap;
    }
}
