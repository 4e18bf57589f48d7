/*
 * Plain contact value with a name, an e-mail list, a phone list and an organization, any of which
 * may be null.
 */
package com.evvofen.writer.internal.view.wp;

import android.text.TextUtils;

import com.evvofen.writer.internal.utils.Utils;

import java.util.List;

public class GingerContact{
  public String name;
  public List<String> email;
  @SuppressWarnings("unused")
  public List<String> phoneNumber;
  @SuppressWarnings("unused")
  public String organization ;
  
  public GingerContact(String aName, List<String> aEmailList, List<String> aPhoneNumberList, String aOrganization){
    name = aName;
    email = aEmailList;
    phoneNumber = aPhoneNumberList;
    organization = aOrganization;
  }

  /**
   * Picks the first non-empty of name, first e-mail, first phone number and organization, else an
   * empty string.
   */
  public String toString(){
    if(!TextUtils.isEmpty(name)){
      return name;
    }
    if(!Utils.isEmpty(email)){
      return email.get(0);
    }
    if(!Utils.isEmpty(phoneNumber)){
      return phoneNumber.get(0);
    }
    if(!TextUtils.isEmpty(organization)){
      return organization;
    }
    return "";
  }
  
  /**
   * Shallow copy: the new contact shares the same e-mail and phone list objects.
   */
  public GingerContact clone(){
    return new GingerContact(this.name, this.email, this.phoneNumber, this.organization);
  }
}
