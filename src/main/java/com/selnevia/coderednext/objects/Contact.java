package com.selnevia.coderednext.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Most getters turn null or the text "null" into "" and save it, so later reads and serialization
 * see "".
 */
public class Contact implements Serializable{
	
	
	
	private static final long serialVersionUID = 7712660740784141160L;
	String customKey;
	String firstName;
	String lastName;
	String name;
	String homePhone;
	String workPhone;
	String cellPhone;
	String otherPhone;
	String homeEmail;
	String workEmail;
	String otherEmail;
	String address;
	String city;
	String state;
	String zip;
	String textNumber;
	ArrayList<ContactGroup> contactGroupArrayList;
	ArrayList<Tags> tagsArrayList;

	boolean itemSelected;
    boolean itemSelectable;
	
	/**
	 * The name field is not set here; getName builds it. itemSelectable starts false. The lists
	 * are kept by reference.
	 */
	public Contact(String customKey, String firstName, String lastName, String homePhone, String workPhone, String cellPhone, String otherPhone, String homeEmail, String workEmail, String otherEmail, String address, String city, String state, String zip, String text, ArrayList<ContactGroup> contactGroupArrayList, ArrayList<Tags> tagsArrayList, boolean itemSelected)
	{
		this.customKey = customKey;
		this.firstName = firstName;
		this.lastName = lastName;
		this.homePhone = homePhone;
		this.workPhone = workPhone;
		this.cellPhone = cellPhone;
		this.otherPhone = otherPhone;
		this.homeEmail = homeEmail;
		this.workEmail = workEmail;
		this.otherEmail = otherEmail;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip  = zip;
		this.textNumber = text;
		this.contactGroupArrayList = contactGroupArrayList;
		this.tagsArrayList = tagsArrayList;
		this.itemSelected = itemSelected;
	}

	public boolean isItemSelectable() {
		return itemSelectable;
	}

	public void setItemSelectable(boolean itemSelectable) {
		this.itemSelectable = itemSelectable;
	}

	public boolean isItemSelected() {
		return itemSelected;
	}

	public void setItemSelected(boolean itemSelected) {
		this.itemSelected = itemSelected;
	}

	/**
	 * @return the customKey
	 */
	public String getcustomKey() {
		if (customKey == null || customKey.equalsIgnoreCase("null"))
		{
			customKey = "";
		}
		return customKey;
	}

	/**
	 * @param customKey the customKey to set
	 */
	public void setCustomKey(String customKey) {
		this.customKey = customKey;
	}

	/**
	 * @return the firstName
	 */
	public String getfirstName() {
		// Expects firstName to be non-null and throws NullPointerException otherwise. Only "(Not
		// Supplied)", in any case, is turned into "".
		if (firstName.equalsIgnoreCase("(Not Supplied)"))
		{
			firstName = "";
		}
		return firstName;
	}

	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return the lastName
	 */
	public String getlastName() {
		// Same rule as getfirstName: a null lastName throws, and "(Not Supplied)" becomes "".
		if (lastName.equalsIgnoreCase("(Not Supplied)"))
		{
			lastName = "";
		}
		return lastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Rebuilds the name each call and overwrites any value from setName. For example, "Ann"
		// and "(Not Supplied)" give "Ann ", and two blank parts give " ".
		return name = getfirstName() + " " + getlastName();
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the homePhone
	 */
	public String gethomePhone()
	{
		if (homePhone == null || homePhone.equalsIgnoreCase("null"))
		{
			homePhone = "";
		}
		return homePhone;
	}

	/**
	 * @param homePhone the homePhone to set
	 */
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	/**
	 * @return the workPhone
	 */
	public String getworkPhone()
	{
		if (workPhone == null || workPhone.equalsIgnoreCase("null"))
		{
			workPhone = "";
		}
		return workPhone;
	}

	/**
	 * @param workPhone the workPhone to set
	 */
	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	/**
	 * @return the cellPhone
	 */
	public String getcellPhone()
	{
		if (cellPhone == null || cellPhone.equalsIgnoreCase("null"))
		{
			cellPhone = "";
		}
		return cellPhone;
	}

	/**
	 * @param cellPhone the cellPhone to set
	 */
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	/**
	 * @return the otherPhone
	 */
	public String getotherPhone()
	{
		if (otherPhone == null || otherPhone.equalsIgnoreCase("null"))
		{
			otherPhone = "";
		}
		return otherPhone;
	}

	/**
	 * @param otherPhone the otherPhone to set
	 */
	public void setOtherPhone(String otherPhone) {
		this.otherPhone = otherPhone;
	}

	/** 
	 * @return the homeEmail
	 */
	public String gethomeEmail()
	{
		if (homeEmail == null || homeEmail.equalsIgnoreCase("null"))
		{
			homeEmail = "";
		}
		return homeEmail;
	}

	/**
	 * @param homeEmail the homeEmail to set
	 */
	public void setHomeEmail(String homeEmail) {
		this.homeEmail = homeEmail;
	}

	/**
	 * @return the workEmail
	 */
	public String getworkEmail()
	{
		if (workEmail == null || workEmail.equalsIgnoreCase("null"))
		{
			workEmail = "";
		}
		return workEmail;
	}

	/**
	 * @param workEmail the workEmail to set
	 */
	public void setWorkEmail(String workEmail) {
		this.workEmail = workEmail;
	}

	/**
	 * @return the otherEmail
	 */
	public String getotherEmail()
	{
		if (otherEmail == null || otherEmail.equalsIgnoreCase("null"))
		{
			otherEmail = "";
		}
		return otherEmail;
	}

	/**
	 * @param otherEmail the otherEmail to set
	 */
	public void setOtherEmail(String otherEmail) {
		this.otherEmail = otherEmail;
	}

	/**
	 * @return the address
	 */
	public String getAddress()
	{
		if (address == null || address.equalsIgnoreCase("null"))
		{
			address = "";
		}
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		if(city == null || city.equalsIgnoreCase("null")) {
			city = "";
		}
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		if(state == null || state.equalsIgnoreCase("null")) {
			state = "";
		}
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		if(zip == null || zip.equalsIgnoreCase("null")) {
			zip = "";
		}
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	/**
	 * @return the textNumber
	 */
	public String getTextNumber()
	{
		if (textNumber == null || textNumber.equalsIgnoreCase("null"))
		{
			textNumber = "";
		}
		return textNumber;
	}

	/**
	 * @param textNumber the textNumber to set
	 */
	public void setTextNumber(String textNumber) {
		this.textNumber = textNumber;
	}

	/**
	 * @return the contactGroupArrayList
	 */
	public ArrayList<ContactGroup> getContactGroupArrayList() {
		return contactGroupArrayList;
	}

	/**
	 * @param contactGroupArrayList the contactGroupArrayList to set
	 */
	public void setContactGroupArrayList(ArrayList<ContactGroup> contactGroupArrayList) {
		this.contactGroupArrayList = contactGroupArrayList;
	}

	/**
	 * @return the tagsArrayList
	 */
	public ArrayList<Tags> getTagsArrayList() {
		return tagsArrayList;
	}

	/**
	 * @param tagsArrayList the tagsArrayList to set
	 */
	public void setTagsArrayList(ArrayList<Tags> tagsArrayList) {
		this.tagsArrayList = tagsArrayList;
	}






}
