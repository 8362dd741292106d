/*
 * Supplies app-share campaign data for analytics and deep links. Campaign IDs and share texts come
 * from remote settings through CommonsService. The originator details and the attribution link
 * come from the current profile's extensions. An AnonymousUserInfo extension marks a customer;
 * otherwise the PromoterInfo extension is used. Lookup and parse failures are caught and give an
 * empty string or empty map, not an exception.
 */
package com.nordenia.level.app.impl;

import android.content.Context;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.entity.Beneficiary;
import com.nordenia.deeplink.entity.Originator;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDataImpl implements LFCampaignData {

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private Context context;

    @Inject
    private MobileLibraryManager mobileLibModule;

    @Inject
    private AuthenticatorService authModuleManager;

    private Gson gson = new Gson();


    /**
     * Maps each known key to a settings key. "AttributionLink" and unknown keys give "", and a
     * null key throws. The result may be null if the setting is missing.
     */
    @Override
    public String getCampaignValue(String key) throws Exception{
        String campaingValue = "";
        if (key.equals("ShareCampaingId")){
            campaingValue = commonModuleManager.getValueFromSettings("ShareAppInvitationCampaigId");
        }else if(key.equals("FacebookTitle")){
            campaingValue = commonModuleManager.getValueFromSettings("SharingComponentFbTitle_en");
        }else if(key.equals("FacebookDesc")){
            campaingValue = commonModuleManager.getValueFromSettings("SharingComponentFbDescription_en");
        }else if(key.equals("FacebookImageUrl")){
            campaingValue = commonModuleManager.getValueFromSettings("SharingComponentFbImageUrl");
        }else if(key.equals("MessageSms")){
            campaingValue = commonModuleManager.getValueFromSettings("SharingComponentAddressBookMessage_en");
        }else if(key.equals("AttributionLink")){
            campaingValue = "";
        }

        return campaingValue;
    }

    @Override
    public String getCampaignValue() throws Exception{
        return null;
    }

    @Override
    public void saveCampaignJson(String newCampaignJson) {
        // In this case never will be change the campaign values.
    }




    /**
     * A non-empty anonymousId marks a customer and picks the customer builder; otherwise the
     * promoter builder runs. Any exception, for example a null profile, is printed and leaves the
     * map empty.
     */
    @Override
    public HashMap<String, Object> getActionParams(){

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        try {

            Profile currentProfile = mobileLibModule.getProfileService().getCurrentProfile();
            boolean isCustomer = (currentProfile.anonymousId != null && !currentProfile.anonymousId.equals(""))?true:false;

            if(isCustomer)
                parameters.put("OriginatorExtraInfo", getOriginatorExtraDataForCustomers(currentProfile));
            else
                parameters.put("OriginatorExtraInfo", getOriginatorExtraDataForPromoters(currentProfile));

        }catch(Exception e){
            e.printStackTrace();
        }
        return parameters;
    }

    @Override
    public String getActionName(){
        return "ShareApp";
    }

    @Override
    public Originator getOriginator(){
        return null;
    }

    /**
     * Null from settings becomes "" so callers always get a string.
     */
    @Override
    public String getCampaignId(){
        String res = commonModuleManager.getValueFromSettings("ShareAppInvitationCampaigId");
        if(res == null){
            res= "";
        }
        return res;
    }

    /**
     * Same null-to-empty rule as getCampaignId, for the affiliate setting.
     */
    @Override
    public String getAffiliateId(){
        String res = commonModuleManager.getValueFromSettings("ShareAppInvitationAffiliateId");
        if(res == null){
            res= "";
        }
        return res;
    }

    /**
     * The link is the impl_host string followed by a host part that defaults to "1". A signed-in
     * promoter gets the Username from PromoterInfo, and a profile with AnonymousUserInfo gets that
     * Username. An anonymous user with no AnonymousUserInfo keeps "1". Leap or JSON errors return
     * "", but runtime exceptions such as a failed cast still propagate.
     */
    @Override
    public String getAttributionLink(){

        try {
            ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl)mobileLibModule.getProfileService();
            Profile profile = profileServiceImpl.retrieveProfile();

            String host = "1";

            ExtensionVO extension = authModuleManager.getExtension(profile, "AnonymousUserInfo");

            // PromoterInfo is read only when there is no AnonymousUserInfo and the user is not
            // anonymous. If it is also missing, host stays "1".
            if ( extension == null && !authModuleManager.isAnonymousUser()) {
                // this is a promoter
                extension = authModuleManager.getExtension(profile, "PromoterInfo");

                if (extension != null) {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(extension.getValue());
                    // getString throws JSONException when Username is absent, so the method ends
                    // up returning "".
                    host = jsonObject.getString("Username");
                }
            } else if (extension != null) {
                AnonymousUserInfo anonymousUserInfo = new Gson().fromJson(extension.getValue(), AnonymousUserInfo.class);
                anonymousUserInfo.corporateId = anonymousUserInfo.UserId;
                host = anonymousUserInfo.Username;
            }

            return context.getString(R.string.impl_host)+host;

        } catch (LeapException e) {
            e.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public Beneficiary getBeneficiary(){
        return null;
    }



    /**
     * Returns {"Type":"Promoter","Username":...} as a JSON string. It returns "" if the extension
     * is missing, its value is null or empty, or Username is absent.
     */
    private String getOriginatorExtraDataForPromoters(Profile currentProfile) {

        ExtensionVO promoterInfoExtension = authModuleManager.getExtension(currentProfile, "PromoterInfo");
        if(promoterInfoExtension != null){
            String json = promoterInfoExtension.getValue();
            if(json != null && !json.isEmpty()){
                try {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(json);
                    String username = jsonObject.getString("Username");
                    JSONObject extraData = new JSONObject();
                    extraData.put("Type", "Promoter");
                    extraData.put("Username", username);
                    return extraData.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return "";
    }

    /**
     * Copies Username, SponsorFullName, SponsorUsername and SponsorId into a JSON string with Type
     * "Customer". The sponsor username goes out under the key SponsorUserName. If any of the four
     * keys is missing, getString throws and "" is returned.
     */
    private String getOriginatorExtraDataForCustomers(Profile currentProfile) {

        ExtensionVO anonymousUserInfo = authModuleManager.getExtension(currentProfile, "AnonymousUserInfo");
        if(anonymousUserInfo != null){
            String json = anonymousUserInfo.getValue();
            if(json != null && !json.isEmpty()){
                try {
                    JSONObject jsonObject=new JSONObject(json);

                    String username = jsonObject.getString("Username");
                    String sponsorFullName = jsonObject.getString("SponsorFullName");
                    String sponsorUsername = jsonObject.getString("SponsorUsername");
                    String sponsorId = jsonObject.getString("SponsorId");

                    JSONObject extraData = new JSONObject();
                    extraData.put("SponsorUserName", sponsorUsername);
                    extraData.put("SponsorFullName", sponsorFullName);
                    extraData.put("Type", "Customer");
                    extraData.put("Username", username);
                    extraData.put("SponsorId", sponsorId);
                    return extraData.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return "";
    }


}
