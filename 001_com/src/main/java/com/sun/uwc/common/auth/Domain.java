package com.sun.uwc.common.auth;

/* <p>
* Interface to assist in obtaining back-end store related information
* associated with a domain name.
*/
public interface Domain {
    /**
     * returns domain name for this domain object.
     */
    public String getDomainName();

    /**
     * returns back-end store related namespace
     */
    public String getNamespace();
        
    /**
     * returns back-end store related attribute value
     */
    public String getAttribute(String attributeName);

    /**
     * returns back-end store related attribute values
     */
    public String[] getAttributeValues(String attributeName);

}
