/*
 * Holds contact fields read from, and written back to, vCard 2.1-style text. setVCard stores the
 * raw text. parse then runs it through UWCUtils.unescape_crlf and finds each recognised property
 * by searching for a newline followed by its lowercase prefix, copying the value up to the next
 * newline into a field. Getters and setters expose those fields; the setters ignore null or empty
 * values, so clear is the way to reset a field to null. toString rebuilds the text from the fields
 * in a fixed order and passes it through UWCUtils.escape_crlf. Because parse only assigns
 * properties it finds, an instance reused for another card should be cleared first.
 */
package com.sun.uwc.common.util;

import java.util.logging.Logger;

/*
 -------------------------------------------------------------------
 * VCard parsing class
 * Parses the fields of a stored vCard text and writes them back
 * out as a vCard.
 * Note:
 * This class doesn't validate the values, it's just a wrapper class for the vCards
 */
public class VCard
{
    /**
     * Raw card text given to setVCard and read by parse; clear sets it back to null, so setVCard
     * must be called again before the next parse.
     */
    private String _vcard           = null;
    private String firstname        = null;
    private String lastname         = null;
    private String displayname      = null;
    private String email            = null;
    private String homeEmail        = null;
    private String workEmail        = null;
    private String company          = null;
    private String department       = null;
    private String jobTitle         = null;
    private String url1             = null;
    private String email1           = null;
    private String Notes            = null;
    private String workPostalAddress = null;
    private String workCity         = null;
    private String workPostalCode   = null;
    private String workState        = null;
    private String workCountry      = null;
    private String homePostalAddress = null;
    private String homeCity         = null;
    private String homePostalCode   = null;
    private String homeState        = null;
    private String homeCountry      = null;
    private String telHome          = null;
    private String telWork          = null;
    private String telMobile        = null;
    private String telPager         = null;
    private String telFax           = null;
    private String version          = null;

    /**
     * Static, so each constructor call replaces the logger shared by all instances; parse uses it
     * to trace the card text before and after unescaping.
     */
    private static Logger _mailLogger = null;
    
    public VCard()
    {
        _mailLogger = UWCLogger.getLogger("uwc.mail.personal");
    }

    /**
     * Only stores the text; no field changes until parse runs.
     */
    public void setVCard( String vcard )
    {
        _vcard = vcard;
    }

    /**
     * Each lookup needs its prefix exactly as written here, lowercase and preceded by '\n' at an
     * index above 0, and only the first occurrence is used. The value runs to the next '\n', so a
     * matched line with no newline after it makes substring get -1 and throw
     * StringIndexOutOfBoundsException. A property that is not found leaves its field unchanged.
     */
    public void parse()
    {
        String cardHelper = null;
        int helperIdx     = 0;
        int prevHelperIdx = 0;
        _mailLogger.finest("BNA:vcard before unescape:" +_vcard);
        // All searches below run on this unescaped copy; _vcard itself keeps the text as given.
        String vcard =  UWCUtils.unescape_crlf(_vcard);
        _mailLogger.finest("BNA:vcard after unescape:" +vcard);
        helperIdx = 0;
        cardHelper = "\nfn:";
        // Worked example: in "begin:vcard\nfn:Jo Doe\n...", "\nfn:" is found at 11, helperIdx
        // becomes 15, and the value is the text from 15 up to the next '\n', "Jo Doe".
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            displayname = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        }
        helperIdx = 0;
        cardHelper = "\nversion:";
        // version is stored here, but toString writes 2.1 whatever this field holds.
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            version = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        }    
        helperIdx = 0;
        cardHelper = "\nemail;internet:";
        // "\nemail;internet:" does not match a "\nemail;home;internet:" line, so the plain and
        // home addresses land in separate fields.
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            email = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        }
        helperIdx = 0;
        cardHelper = "\nemail;home;internet:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            homeEmail = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        }      
        helperIdx = 0;
        cardHelper = "\nn:";
        // "\nn:" cannot match the fn line, since 'f' sits between the newline and 'n'. The value
        // is last name, ';', first name: "Doe;John" gives lastname "Doe" and firstname "John",
        // while ";John" gives an empty lastname. Everything after the first ';' goes to firstname.
        // The value must contain a ';', otherwise indexOf returns -1 and substring(0, -1) throws;
        // toString always writes one.
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            String lnLn = vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));
            cardHelper = ";";
            helperIdx = lnLn.indexOf(cardHelper); 
            lastname = lnLn.substring(0,helperIdx);
            firstname = lnLn.substring(helperIdx+1,lnLn.length()); 
        }     
        helperIdx = 0;
        cardHelper = "\ntel;pager:";
        // Each tel entry is matched by its full type prefix, so pager, cell, fax, home and work
        // numbers go to separate fields; a tel type not listed here is skipped.
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            telPager = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));
        }
        helperIdx = 0;
        cardHelper = "\ntel;cell:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            telMobile = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        } 
        helperIdx = 0;
        cardHelper = "\ntel;fax:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            telFax = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        } 
        helperIdx = 0;
        cardHelper = "\ntel;home:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            telHome =
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        }     
        helperIdx = 0;
        cardHelper = "\ntel;work:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            telWork = 
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
        }
        helperIdx = 0; 
        cardHelper = "\norg:"; 
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            String orgnize =
                vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));  
            // Company is the text before the first ';' and department the rest, so ";Sales", as
            // toString writes a department without a company, gives an empty company.
            helperIdx = orgnize.indexOf(';');
            // Without a ';' the whole value is the company, and department keeps whatever it held
            // before.
            if( helperIdx >= 0 ){
                company = orgnize.substring(0,helperIdx);
                department = orgnize.substring(helperIdx+1);
            }else{
                company = orgnize;          
            }    
        } 
        helperIdx = 0;             
        // "\nadr:" is preferred and "\naddr:" is read only when no adr line exists; the final
        // fallback makes the check below fail when neither is present.
        if(vcard.indexOf("\nadr:") > 0 ) cardHelper = "\nadr:";
        else if(vcard.indexOf("\naddr:") > 0) cardHelper = "\naddr:";   
        else cardHelper = "\nadr:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            // address is ";;street;city;state;zip;country", skip the leading empty fields
            helperIdx = 
                vcard.indexOf(cardHelper ) + cardHelper.length();
            // helperIdx now points just past the first ';' after the prefix, and the next search
            // finds the second ';', where the street begins.
            helperIdx = vcard.indexOf(";",helperIdx) + ";".length();
            cardHelper = ";";
            helperIdx = vcard.indexOf(cardHelper,helperIdx);
            // Each step takes the text between two successive ';' and moves on, in the order
            // street, city, state, postal code. For "adr:;;1 Main;Springfield;IL;62701;US" this
            // gives "1 Main", "Springfield", "IL" and "62701", and the remainder up to '\n', "US",
            // becomes the country. The ';' searches run over the whole text, so the line needs all
            // six separators, as toString always writes them.
            if(helperIdx > 0 ){
                prevHelperIdx = helperIdx + cardHelper.length();
                helperIdx = vcard.indexOf(cardHelper,prevHelperIdx);
                homePostalAddress = vcard.substring(     
                   prevHelperIdx,helperIdx);
            }
            if(helperIdx > 0 ){
                prevHelperIdx = helperIdx + cardHelper.length();
                helperIdx = vcard.indexOf(cardHelper,prevHelperIdx);
                homeCity = vcard.substring(     
                   prevHelperIdx,helperIdx);
            }
            if(helperIdx > 0 ){
                prevHelperIdx = helperIdx + cardHelper.length();
                helperIdx = vcard.indexOf(cardHelper,prevHelperIdx);
                homeState = vcard.substring(     
                    prevHelperIdx,helperIdx);
            }   
            if(helperIdx > 0 ){
                prevHelperIdx = helperIdx + cardHelper.length();
                helperIdx = vcard.indexOf(cardHelper,prevHelperIdx);
                homePostalCode = vcard.substring(     
                   prevHelperIdx,helperIdx);
            }    
            // An all-empty line from toString, "adr:;;;;;;", yields empty strings rather than null
            // for all five parts.
            if(helperIdx > 0 ){
                prevHelperIdx = helperIdx + cardHelper.length();
                // The country is the last part and ends the line, so the terminator switches from
                // ';' to '\n'.
                cardHelper = "\n";
                homeCountry = 
                   vcard.substring(     
                       prevHelperIdx,
                       vcard.indexOf(cardHelper,prevHelperIdx));
            }
        }
        helperIdx = 0;
        cardHelper = "\ntitle:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            jobTitle =
               vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));
        }
        cardHelper = "\nurl:";
        if(vcard.indexOf(cardHelper) > 0 ) {
            helperIdx = 
                vcard.indexOf(cardHelper )+ cardHelper.length();
            cardHelper = "\n";
            url1 = 
                vcard.substring( 
                   helperIdx,vcard.indexOf(cardHelper,helperIdx));
        }    
    } 

    /** 
     * Getter for Attribute displayname
     *
     */
    public String getDisplayName(){
        return displayname;
    } 
    /** 
     * Getter for Attribute firstname
     *
     */
    public String getFirstName(){
        return firstname;
    }      
          
    /** 
     * Getter for Attribute lastname
     *
     */
    public String getLastName(){
        return lastname;
    }

    /** 
     * Getter for Attribute email
     *
     */
    public String getEmail(){
        return email;
    }   

    /** 
     * Getter for Attribute homeEmail
     *
     */
    public String getHomeEmail(){
        return homeEmail;
    }
   /** 
     * Getter for Attribute email
     *
     */
    public String getWorkEmail(){
        // Returns the email;internet value, the same one getEmail returns; the workEmail field is
        // not read here.
        return email;
    }
	
    /** 
     * Getter for Attribute telHome
     *
     */
    public String getHomePhone(){
        return telHome;
    }
	
    /** 
     * Getter for Attribute telWork
     *
     */
    public String getWorkPhone(){
        return telWork;
    }
	
    /** 
     * Getter for Attribute telFax 
     *
     */
    public String getFaxPhone(){
        return telFax;
    }
	
    /** 
     * Getter for Attribute telMobile
     *
     */
    public String getMobilePhone(){
        return telMobile;
    }
	
    /** 
     * Getter for Attribute version 
     *
     */
    public String getVersion(){
        return version;
    }
	
    /** 
     * Getter for Attribute company 
     *
     */
    public String getCompany(){
        return company;
    }

    /** 
     * Getter for Attribute department 
     *
     */
    public String getDepartment(){
        return department;
    }
	
    /** 
     * Getter for Attribute telPager
     *
     */
    public String getPager(){
        return telPager;
    }
	
    /** 
     * Getter for Attribute jobTitle
     *
     */
    public String getTitle(){
        return jobTitle;
    }
	
    /** 
     * Getter for Attribute url
     *
     */
    public String getHomePage(){
        return url1;
    }

    /** 
     * Getter for Attribute street 
     *
     */
    public String getStreet(){
        // The address getters and setters map to the home* fields, which parse fills from the adr
        // line and toString writes back to it.
        return homePostalAddress;
    }
     /** 
     * Getter for Attribute city 
     *
     */
    public String getCity(){
        return homeCity;
    }
     /** 
     * Getter for Attribute state 
     *
     */
    public String getState(){
        return homeState;
    }
     /** 
     * Getter for Attribute zipcode 
     *
     */
    public String getZipCode(){
        return homePostalCode;
    }
    /** 
     * Getter for Attribute country 
     *
     */
    public String getCountry(){
        return homeCountry;
    }
    
     /** 
	  * Setter for Attribute displayname
	  *
	  */
     public void setDisplayName( String displayname ){
         // Like every setter here, null or an empty string is ignored and the previous value kept,
         // so a setter cannot clear a field; clear does that.
         if ((displayname != null) && (displayname.length() > 0))
			this.displayname = displayname;
     }
	    	  
     /** 
	  * Setter for Attribute firstname
	  *
	  */
     public void setFirstName( String firstname ){
         if ((firstname != null) && (firstname.length() > 0))
			this.firstname = firstname;
	         
     }
 	     
	      
     /** 
	  * Setter for Attribute lastname
	  *
	  */
     public void setLastName( String lastname ){
         if ((lastname != null) && (lastname.length() > 0))
			this.lastname = lastname;
     }
	      
	     
     /** 
	  * Setter for Attribute email
	  *
	  */
     public void setEmail( String email ){
         if ((email != null) && (email.length() > 0))
              this.email = email;
	         
     }
	     
	     
     /** 
	  * Setter for Attribute homeEmail
	  *
	  */
     public void setHomeEmail( String homeEmail ){
         if ((homeEmail != null) && (homeEmail.length() > 0))
         	this.homeEmail = homeEmail;   
     }
     	     
     /** 
	  * Setter for Attribute telHome
	  *
	  */
     public void setHomePhone( String telHome ){
         if ((telHome != null) && (telHome.length() > 0))
              this.telHome = telHome;
	         
     }
	     
     /** 
	  * Setter for Attribute telWork
	  *
	  */
     public void setWorkPhone( String telWork ){
         if ((telWork != null) && (telWork.length() > 0))
               this.telWork = telWork;
	     
     }
	     
     /** 
	  * Setter for Attribute telFax
	  *
	  */
     public void setFaxPhone( String telFax ){
         if ((telFax != null) && (telFax.length() > 0))
              this.telFax = telFax;
	         
     }
	     
     /** 
	  * Setter for Attribute telMobile
	  *
	  */
     public void setMobilePhone( String telMobile ){
         if ((telMobile != null) && (telMobile.length() > 0))
              this.telMobile = telMobile;
	         
     }
	     
     /** 
	  * Setter for Attribute version
	  *
	  */
     public void setVersion( String version ){
         if ((version != null) && (version.length() > 0))
			this.version = version; 
	         
     }
	     
     /** 
	  * Setter for Attribute company
	  *
	  */
     public void setCompany( String company ){
         if ((company != null) && (company.length() > 0))
              this.company = company;
     }
     
        /** 
	  * Setter for Attribute department
	  *
	  */
     public void setDepartment( String department ){
         if ((department != null) && (department.length() > 0))
              this.department = department;
     }
	     
     /** 
	  * Setter for Attribute telPager
	  *
	  */
     public void setPager( String telPager ){
         if ((telPager != null) && (telPager.length() > 0))
              this.telPager = telPager;
	         
     }
	     
    /** 
	  * Setter for Attribute jobTitle
	  *
	  */
     public void setTitle( String jobTitle ){
         if ((jobTitle != null) && (jobTitle.length() > 0))
              this.jobTitle = jobTitle;
	         
     }
	     
     /** 
	  * Setter for Attribute url
	  *
	  */
     public void setHomePage( String url1 ){
         if ((url1 != null) && (url1.length() > 0))
              this.url1 = url1;
     }
     
   /** 
     * Setter for Attribute street 
     *
     */
    public void setStreet( String homePostalAddress ){
         if ((homePostalAddress != null) && (homePostalAddress.length() > 0))
              this.homePostalAddress = homePostalAddress;
    }
     /** 
     * Setter for Attribute city
     *
     */
    public void setCity( String homeCity ){
         if ((homeCity != null) && (homeCity.length() > 0))
              this.homeCity = homeCity;
    }
     /** 
     * Setter for Attribute state
     *
     */
    public void setState( String homeState ){
         if ((homeState != null) && (homeState.length() > 0))
              this.homeState = homeState;
    }
     /** 
     * Setter for Attribute zipcode
     *
     */
    public void setZipCode( String homePostalCode ){
         if ((homePostalCode != null) && (homePostalCode.length() > 0))
              this.homePostalCode = homePostalCode;
    }
    /** 
     * Setter for Attribute country
     *
     */
    public void setCountry( String homeCountry ){
         if ((homeCountry != null) && (homeCountry.length() > 0))
              this.homeCountry = homeCountry;
    }
        
     /**
      * Output starts with "begin:vcard\n", so every later property, n included, is preceded by
      * '\n' at an index above 0, which parse needs in order to find it.
      */
     public String toString(){
	    String card = 
	       "begin:vcard\n";
        // The four branches cover every null combination, so an n line with a ';' is always
        // written: lastname "Doe" with no first name gives "n:Doe;", and neither gives "n:;".
        if ((lastname != null) && (firstname != null))
          card += "n:" +lastname+";"+
                firstname;
        else if ((lastname != null) && (firstname == null))
          card += "n:" +lastname+";";

        else if ((lastname == null) && (firstname != null))
          card += "n:;" + firstname;

        else if ((lastname == null) && (firstname == null))
          card += "n:;";
	    
        if(displayname != null){
           card += "\nfn:" + displayname;
        }
        if(telPager != null){
           card += "\ntel;pager:" + telPager;
        }
        if(telMobile != null){
           card += "\ntel;cell:" + telMobile;
        }
        if(telFax != null){
           card += "\ntel;fax:" + telFax;
        }
        if(telHome != null){
           card += "\ntel;home:" + telHome;
        }    
        if(telWork != null){
           card += "\ntel;work:" + telWork;
        } 
        if(company != null){
           card += "\norg:" + company;
        }
        if(department != null){
           // A department either joins the company's org line after ';', or opens its own org line
           // with an empty company, "org:;Sales", which parse reads back as company "" and
           // department "Sales".
           card += (company != null ? ";" : "\norg:;") + department;
        }
        if(url1 != null){
           card += "\nurl:" + url1;
        }    
		
        // The adr line is always written, with empty parts for null fields, keeping the six ';'
        // separators that parse counts on: only a city "Paris" gives "adr:;;;Paris;;;".
        if(homePostalAddress != null){
           card += "\nadr:;;" + homePostalAddress;
        } else {
           card += "\nadr:;;";
        }
        if(homeCity != null){
           card += ";" + homeCity;
        } else {
           card += ";";
        }
        if(homeState != null){
           card += ";" + homeState;
        } else {
           card += ";";
        }
        if(homePostalCode != null){
           card += ";" + homePostalCode;
        } else {
           card += ";";
        }
        if(homeCountry != null){
           card += ";" + homeCountry;
        } else {
           card += ";";
        }

        if(email != null){
            card += "\nemail;internet:" + email;
        }
        if (homeEmail != null) {
            card += "\nemail;home;internet:" + homeEmail;
        }
       
		if(jobTitle != null){
            card += "\ntitle:" + jobTitle;
        }
		 // The version line is fixed at 2.1, whatever setVersion stored.
		 card += "\nversion:2.1";
         // The end line is added before escape_crlf, so every property, version included, is
         // followed by a '\n', which parse needs to find where each value ends.
         card = UWCUtils.escape_crlf(card + "\nend:vcard\n");
	     return card;     			     
     }
    
    /**
     * Sets every field and the raw text back to null. Call it before parsing a second card into
     * the same object, since parse keeps fields whose properties are absent; the static logger is
     * left as is.
     */
    public void clear()
    {
        firstname       =  null;
        lastname        =  null;
        displayname     =  null;
        email           =  null;
        homeEmail       =  null;
        company         =  null;
        department      =  null;
        jobTitle        =  null;
        url1            =  null;
        email1          =  null;
        Notes           =  null;
        workPostalAddress = null;
        workCity        = null;
        workPostalCode  = null;
        workState       = null;
        workCountry     = null;
        homePostalAddress = null;
        homeCity        = null;
        homePostalCode  = null;
        homeState       = null;
        homeCountry     = null;
        telHome         = null;
        telWork         = null;
        telMobile       = null;
        telPager        = null;
        telFax          = null;
        version         = null;
        _vcard          = null;
    }
}
