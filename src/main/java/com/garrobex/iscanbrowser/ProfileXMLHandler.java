package com.garrobex.iscanbrowser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileXMLHandler extends DefaultHandler {

	public static final String NAME_NAME = "name";
	public static final String NAME_PLATFORM = "platform";
	public static final String NAME_VERSION = "version";
	public static final String NAME_APP_VERSION = "appVersion";
	// tag names
	private static final String TAG_DATA = "data";
	private static final String TAG_NAME = "name";
	private static final String TAG_STRUCT = "struct";
	private static final String TAG_ARRAY = "array";
	private static final String TAG_METHODRESPONSE = "methodResponse";
	private static final String TAG_MEMBER = "member";
	private static final String TAG_VALUE = "value";
	private static final String TAG_STRING = "string";
	// tag flags
	private boolean m_binMethodResponse = false;
	private boolean m_binArray = false;
	private boolean m_binData = false;
	private boolean m_binStruct = false;
	private boolean m_binMember = false;
	private boolean m_binName = false;
	private boolean m_binValue = false;
	private boolean m_binString = false;
	// tag value
	private String m_strNameField = "";
	private ArrayList<ProfileInfo> m_ProfileInfoArray = null;
	private String m_strLatestMessage = "";
	private int m_iMode = 0;
	private ProfileInfo tmpProfile = null;

	// accessors
	public ArrayList<ProfileInfo> getProfileInfo() {

		return m_ProfileInfoArray;
	}

	public void setParsingMode(int mode) {
		m_iMode = mode;
		MobileList.gLogger.putt("ProfileXMLHandler.setParsingMode: %d\n", m_iMode);
	}

	public String getLatestMessage() {
		return m_strLatestMessage;
	}

	@Override
	public void startDocument() throws SAXException {

		// A new list is created for each parse, so results never carry over between documents. It
		// stays null until a parse has started.
		m_ProfileInfoArray = new ArrayList<ProfileInfo>();
	}

	@Override
	public void endDocument() throws SAXException {
		// nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Allow the element name to be set here

		if (localName.equals(TAG_METHODRESPONSE)) {
			// detect it
			m_binMethodResponse = true;
		} else if (localName.equals(TAG_ARRAY)) {
			// detect it
			m_binArray = true;
		} else if (localName.equals(TAG_DATA)) {
			// detect it
			m_binData = true;
		} else if (localName.equals(TAG_STRUCT)) {
			// detect it
			tmpProfile = new ProfileInfo();
			m_binStruct = true;
		} else if (localName.equals(TAG_MEMBER)) {
			// detect it
			m_binMember = true;
		} else if (localName.equals(TAG_NAME)) {
			// detect it
			m_binName = true;
		} else if (localName.equals(TAG_VALUE)) {
			// detect it
			m_binValue = true;
		} else if (localName.equals(TAG_STRING)) {
			// detect it
			m_binString = true;
			
			// We must be about to start a new data string when we find an array and value!!
			// This will create a new WP for additional data later.
			if (m_binArray && m_binData && m_binValue && !m_binStruct && !m_binMember) {
				tmpProfile = new ProfileInfo();
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// Endtag and reset flags and conditions mapped

		if (localName.equals(TAG_METHODRESPONSE)) {
			// detect it
			m_binMethodResponse = false;
		} else if (localName.equals(TAG_ARRAY)) {
			// detect it
			m_binArray = false;
		} else if (localName.equals(TAG_DATA)) {
			// detect it
			m_binData = false;
		} else if (localName.equals(TAG_STRUCT)) {
			// detect it
			m_binStruct = false;
			
			// Reset and add this struct into the array (only if meaningfully filled data)
			if (tmpProfile != null
					&& m_iMode == 0
					&& tmpProfile.getPlatform().equalsIgnoreCase("Android") ) {
				
				m_ProfileInfoArray.add(tmpProfile);
			}
			
		} else if (localName.equals(TAG_MEMBER)) {
			// detect it
			m_binMember = false;
		} else if (localName.equals(TAG_NAME)) {
			// detect it
			m_binName = false;
		} else if (localName.equals(TAG_VALUE)) {
			// detect it
			m_binValue = false;

			// Mode 1 adds the profile when its value closes while still inside data and array.
			if (tmpProfile != null && m_iMode == 1 
					&& m_binData
					&& m_binArray ) {
				m_ProfileInfoArray.add(tmpProfile);
			}
		} else if (localName.equals(TAG_STRING)) {
			// detect it
			m_binString = false;
		}
	}

	@Override
	public void characters( char[] ch, int start, int length ) {
		
		String pText = (new String(ch, start, length));
		
		if (m_binMethodResponse) {

			if ( m_binStruct ) {

				if ( m_binMember) {

					if ( m_binName ) {

						// The name text may arrive in several chunks, so it is appended. It is
						// cleared once the field's value has been read.
						m_strNameField += new String(ch, start, length);
						
					} else if ( m_binValue && m_binString) {
						
						// passively grab profile info
						if ( m_strNameField.equalsIgnoreCase(NAME_NAME) ) {

							tmpProfile.setName(pText);
							m_strNameField = "";	// reset

						} else if ( m_strNameField.equalsIgnoreCase(NAME_PLATFORM) ) {

							tmpProfile.setPlatform(pText);
							m_strNameField = "";	// reset

						} else if ( m_strNameField.equalsIgnoreCase(NAME_VERSION) ) {

							tmpProfile.setVersion(pText);
							m_strNameField = "";	// reset

						} else if ( m_strNameField.equalsIgnoreCase(NAME_APP_VERSION) ) {

							tmpProfile.setAppVersion(pText);
							m_strNameField = "";	// reset

						} else {
							 MobileList.gLogger.putt("unexpected name field: %s\n", m_strNameField);
							 m_strNameField = "";	// reset
						}

					}
				}				
			} else if ( m_binArray && m_binData && m_binValue && m_binString ) {
				
				// We have found profile data - encoded (make sure it is appended as it is sent through chunks)
				tmpProfile.appendData(pText);
				
			} else if ( m_binValue && m_binString ) {
				
				// This isn't profile information - just regular chatter of the service - log it
				
				m_strLatestMessage = pText;
			}
		}
	}
}
