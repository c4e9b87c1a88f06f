/*
 * Turns requests from the game into calls on PaymentFacade and sends each outcome back as a
 * message. Most public methods first check or normalise their arguments. They turn "lang_COUNTRY"
 * strings into a Locale, turn arrays into lists, and set optional values only when they are
 * present. They then call the facade with a callback, passing the activity from
 * SdkUnity.getGameActivity(). In the callback the ShareResult is copied into a BaseResult
 * subclass, often through a flat Compatible* wrapper, or into setMSDKError on failure, and sent
 * with a MsgType through SdkUnity.sendToGame. Results arrive asynchronously, and local validation
 * failures are sent straight away with resultCode -2.
 */
package com.ixtefen.gmsdkunity.features;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.payment.model.AppItem;
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.EventInitResult;
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo;
import com.ixtefen.sdk.android.payment.model.PaymentEligibility;
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PricingEvent;
import com.ixtefen.sdk.android.payment.model.PricingEventInfo;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo;
import com.ixtefen.sdk.android.payment.model.RebateOptionItem;
import com.ixtefen.sdk.android.payment.model.RedeemInfo;
import com.ixtefen.sdk.android.payment.model.ScanResult;
import com.ixtefen.sdk.android.payment.model.TransactionInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;


import config.LocaleProvider;
import com.ixtefen.sdk.android.payment.PaymentFacade;
import result.ShareResult;

/**
 * Has no fields. Every request reads the activity at call time, so the static and instance methods
 * share no state.
 */
public class IAP {

    /**
     * Calls PaymentFacade.queryPurchases and sends the payload, cast to String, as data on
     * OnGetPaymentCountryCode. On failure data stays null and the error is copied with
     * setMSDKError.
     */
    public static void GetPaymentCountryCode() {
        // With no activity only a log line is written and no message reaches the game, so a caller
        // waiting on OnGetPaymentCountryCode gets nothing in that case.
        if (SdkUnity.getGameActivity() == null) {
            SdkUnity.log("GetCountryCode: Activity is null");
            return;
        }
        PaymentFacade.queryPurchases(SdkUnity.getGameActivity(), result -> {
            GetPaymentCountryCodeResult r = new GetPaymentCountryCodeResult();
            if (result.isSuccess()) {
                r.data = (String) result.getData();
            } else {
                r.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetPaymentCountryCode, r);
        });
    }

    public static class GetPaymentCountryCodeResult extends BaseResult {
        public String data;
    }

    /**
     * Returns true only when Play services reports SUCCESS for the current activity. getInstance,
     * isGooglePlayServicesAvailable(Context) and the SUCCESS constant are all reached through
     * reflection. Any exception during lookup, invocation or the int cast falls through to false.
     */
    public static boolean isGooglePlayServicesAvailable() {
        if (SdkUnity.getGameActivity() == null) {
            return false;
        }
        try {
            final int GOOGLE_PLAY_SERVICES_VERSION_CODE = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;

            Object api = GoogleApiAvailability.class.getMethod("getInstance", (Class<?>[]) null).invoke(null, (Object[]) null);
            int success = (int) GoogleApiAvailability.class
                    .getMethod("isGooglePlayServicesAvailable", Context.class).invoke(api, SdkUnity.getGameActivity());
            final int SUCCESS = ConnectionResult.SUCCESS;

            return success == ConnectionResult.class.getField("SUCCESS").getInt(null);
        } catch (Exception e) {
            //Do Nothing
        }
        return false;
    }

    /**
     * A synchronous read of the facade's test-channel flag, unlike the callback-based requests in
     * this class.
     */
    public static boolean isTestChannelEnabled() {
        return PaymentFacade.isTestChannel();
    }

    public static void setTestChannel(boolean testChannel) {
        PaymentFacade.setTestChannel(testChannel);
    }

    /**
     * A null or empty appItemIds becomes an empty list rather than an error, so the facade is
     * still queried. The resulting items are flattened by CompatibleAppItem.convertList and sent
     * on OnGetAppItems.
     */
    public void GetAppItems(int serverId, int roleId, String language, String[] appItemIds) {
        List<String> appItemIdsList = new ArrayList<>();
        if (appItemIds != null && appItemIds.length > 0) {
            appItemIdsList.addAll(Arrays.asList(appItemIds));
        }
        // The language must have exactly two parts joined by "_". "en_US" becomes Locale("en",
        // "US"). "en", "en_" (which splits to one part) or "zh_Hans_CN" (three parts) keep the
        // locale from LocaleProvider.INSTANCE.getLocale().
        Locale locale = LocaleProvider.INSTANCE.getLocale();
        if (!TextUtils.isEmpty(language)) {
            String[] languageCountry = language.split("_");
            if (languageCountry.length == 2) {
                locale = new Locale(languageCountry[0], languageCountry[1]);
            }
        }

        PaymentFacade.queryItems(SdkUnity.getGameActivity(), serverId, roleId, locale, appItemIdsList, result -> {
            GetAppItemsResult r = new GetAppItemsResult();
            if (result.isSuccess()) {
                r.data = CompatibleAppItem.convertList((List<AppItem>) result.getData());
            } else {
                r.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetAppItems, r);
        });
    }

    public static class GetAppItemsResult extends BaseResult {
        List<CompatibleAppItem> data;
    }

    /**
     * A flat copy of an AppItem for the game-side message: the id, plus the name, desc and icon
     * read from getInfo().
     */
    static class CompatibleAppItem {
        public long id;
        public String name;
        public String desc;
        public String icon;

        /**
         * Builds one entry per item, in input order. The list is iterated directly with no null
         * check, so it must be non-null.
         */
        public static List<IAP.CompatibleAppItem> convertList(List<AppItem> items) {
            List<IAP.CompatibleAppItem> res = new ArrayList<>();
            for (AppItem item : items) {
                IAP.CompatibleAppItem curItem = new IAP.CompatibleAppItem();
                curItem.id = item.getId();
                curItem.name = item.getInfo().getName();
                curItem.desc = item.getInfo().getDesc();
                curItem.icon = item.getInfo().getIcon();
                res.add(curItem);
            }
            return res;
        }
    }

    /**
     * Unlike GetAppItems, a null or empty rebateIds array is rejected before any facade call. The
     * game gets resultCode -2 and "rebateIds cannot be empty" on OnGetRebateOptions. The language
     * string follows the same two-part split into a Locale.
     */
    public void GetRebateOptions(int serverId, int roleId, String language, String[] rebateIds) {
        SdkUnity.log("GetRebateOptionsForRebateIds() called with: serverId = [" + serverId + "], roleId = [" + roleId + "], rebateIds = [" + Arrays.toString(rebateIds) + "]");

        // This one object is sent on the early-return path with only the code and message set.
        // Otherwise the callback captures it, fills it and sends it.
        GetRebateOptionsResult res = new GetRebateOptionsResult();
        if (rebateIds == null || rebateIds.length == 0) {
            res.resultCode = -2;
            res.message = "rebateIds cannot be empty";
            SdkUnity.sendToGame(MsgType.OnGetRebateOptions, res);
            return;
        }
        List<String> rebateIdsList = new ArrayList<>(Arrays.asList(rebateIds));
        Locale locale = LocaleProvider.INSTANCE.getLocale();
        if (!TextUtils.isEmpty(language)) {
            String[] languageCountry = language.split("_");
            if (languageCountry.length == 2) {
                locale = new Locale(languageCountry[0], languageCountry[1]);
            }
        }
        PaymentFacade.queryRebates(SdkUnity.getGameActivity(), serverId, roleId, locale, rebateIdsList, result -> {
            logResult("Rebate Options Result", result);
            if (result.isSuccess()) {
                res.data = CompatibleRebateOptionItem.convertList((List<RebateOptionItem>) result.getData());
            } else {
                res.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetRebateOptions, res);
        });
    }

    public static class GetRebateOptionsResult extends BaseResult {
        public List<CompatibleRebateOptionItem> data;
    }

    /**
     * Flattens a RebateOptionItem. id, name, description, rebateDays and rebateAmount come from
     * getInfo(); owned, validToPurchase, validToRedeem and remainingDays come from getUser().
     */
    public static class CompatibleRebateOptionItem {
        public long rebateId = 0;
        public int rebateAmount = 0;
        public int remainingDays = 0;
        public int rebateDays = 0;
        public boolean validToPurchase = false;
        public boolean validToRedeem = false;
        public boolean owned = false;
        public String name = "";
        public String description = "";

        /**
         * A null list returns null, so data is null in the message, while an empty list returns an
         * empty list. Each item must have non-null getInfo() and getUser().
         */
        public static List<CompatibleRebateOptionItem> convertList(List<RebateOptionItem> items) {
            if (items == null) {
                return null;
            }
            List<CompatibleRebateOptionItem> res = new ArrayList<>();
            for (RebateOptionItem item : items) {
                CompatibleRebateOptionItem curItem = new CompatibleRebateOptionItem();
                curItem.rebateId = item.getId();
                RebateOptionItem.Info info = item.getInfo();
                curItem.name = info.getName();
                curItem.description = info.getDesc();
                curItem.rebateDays = info.getRebateDays();
                curItem.rebateAmount = info.getRebateAmount();
                RebateOptionItem.User user = item.getUser();
                curItem.owned = user.getOwned();
                curItem.validToPurchase = user.getValidToPurchase();
                curItem.validToRedeem = user.getValidToRedeem();
                curItem.remainingDays = user.getRemainingDays();
                res.add(curItem);
            }

            return res;
        }
    }

    /**
     * A region is required; an empty one sends resultCode -2 on OnLoadEventConfigsResult. refresh
     * is forwarded unchanged to queryRegionConfig, and the payload goes out as the SDK's
     * LessIsMoreEvent list without conversion.
     */
    public void LoadEventConfigs(String region, boolean refresh) {
        if (TextUtils.isEmpty(region)) {
            BaseResult result = new BaseResult();
            result.resultCode = -2;
            result.message = "region cannot be empty";
            SdkUnity.sendToGame(MsgType.OnLoadEventConfigsResult, result);
            return;
        }
        PaymentFacade.queryRegionConfig(SdkUnity.getGameActivity(), region, refresh, result -> {
            logResult("Event Configs Result", result);
            LoadEventConfigsResult eventConfigsResult = new LoadEventConfigsResult();
            if (result.isSuccess()) {
                eventConfigsResult.data = (List<LessIsMoreEvent>) result.getData();
            } else {
                eventConfigsResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnLoadEventConfigsResult, eventConfigsResult);
        });
    }

    public static class LoadEventConfigsResult extends BaseResult {
        public List<LessIsMoreEvent> data;
    }

    /**
     * Loads event pricing for a region through PaymentFacade.pay. A language that does not split
     * into exactly two parts leaves the builder's locale unset, rather than falling back to
     * LocaleProvider as GetAppItems does.
     */
    public void LoadEventPaymentOptions(int serverId, int roleId, String region, String language, boolean localizedPrice) {
        if (TextUtils.isEmpty(region)) {
            BaseResult result = new BaseResult();
            result.resultCode = -2;
            result.message = "region cannot be empty";
            SdkUnity.sendToGame(MsgType.OnEventPaymentOptionsLoaded, result);
            return;
        }
        PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
        builder.setServerId(serverId);
        builder.setRoleId(roleId);
        builder.setLocalizeProductPrice(localizedPrice);
        if (!TextUtils.isEmpty(language)) {
            String[] languageCountry = language.split("_");
            if (languageCountry.length == 2) {
                builder.setLocale(new Locale(languageCountry[0], languageCountry[1]));
            }
        }
        builder.setRegion(region);
        PaymentInfoRequestParams paymentInfoRequestParams = builder.build();
        PaymentFacade.pay(SdkUnity.getGameActivity(), paymentInfoRequestParams, result -> {
            logResult("Event Pricing Result", result);
            // On success, events pass through as SDK objects and denominations become
            // CompatibleIAPItem entries. localizeResult is sent as the enum's ordinal, so
            // reordering that enum's constants changes the numbers the game receives.
            GetEventsPricingResult pricingResult = new GetEventsPricingResult();
            if (result.isSuccess()) {
                PricingEventInfo eventInfo = (PricingEventInfo) result.getData();
                pricingResult.events = eventInfo.getEvents();
                pricingResult.items = CompatibleIAPItem.convertList(eventInfo.getDenomination());
                pricingResult.localizeResult = eventInfo.getLocalizeResult().ordinal();
            } else {
                pricingResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnEventPaymentOptionsLoaded, pricingResult);
        });
    }

    public static class GetEventsPricingResult extends BaseResult {
        public List<PricingEvent> events;
        public List<CompatibleIAPItem> items;
        public int localizeResult;
    }

    /**
     * Fetches payment channels through fetchPaymentInfo. Each id array is set on the builder only
     * when it is non-null and non-empty; otherwise that builder field keeps its default. The value
     * passed as loadPromoPoints goes to setRebateId.
     */
    public void LoadPaymentOptions(int serverId, int roleId, int loadPromoPoints, boolean localizedPrice, String language, String[] itemIds, String[] rebateIds, String[] appItemIds) {
        SdkUnity.log("LoadPaymentOptions() called with: serverId = [" + serverId + "], roleId = [" + roleId + "], localizedPrice = [" + localizedPrice + "], itemIds = [" + Arrays.toString(itemIds) + "], rebateIds = [" + Arrays.toString(rebateIds) + "], appItemIds = [" + Arrays.toString(appItemIds) + "]");

        PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
        builder.setServerId(serverId);
        builder.setRoleId(roleId);
        if (!TextUtils.isEmpty(language)) {
            String[] languageCountry = language.split("_");
            if (languageCountry.length == 2) {
                builder.setLocale(new Locale(languageCountry[0], languageCountry[1]));
            }
        }
        builder.setRebateId(loadPromoPoints);
        if (itemIds != null && itemIds.length > 0) {
            builder.setItemIds(Arrays.asList(itemIds));
        }
        if (rebateIds != null && rebateIds.length > 0) {
            builder.setRebateIds(Arrays.asList(rebateIds));
        }
        if (appItemIds != null && appItemIds.length > 0) {
            builder.setAppItemIds(Arrays.asList(appItemIds));
        }
        builder.setLocalizeProductPrice(localizedPrice);
        PaymentFacade.fetchPaymentInfo(SdkUnity.getGameActivity(), builder.build(), result -> {
            logResult("Channel List Result ", result);
            GetPurchaseItemsResult itemsRes = new GetPurchaseItemsResult();
            if (result.isSuccess()) {
                // Only the first channel is reported and any others are dropped. For an empty
                // list, data stays null and message is "No channels", but no error is set and
                // localizeResult is still filled. The game must therefore check data or message as
                // well as the result code.
                List<PaymentChannel> channels = ((PaymentChannelInfo) result.getData()).getChannels();
                if (!channels.isEmpty()) {
                    PaymentChannel channel = channels.get(0);
                    itemsRes.data = CompatibleIAPItem.convertList(channel.getItems());
                    itemsRes.channelId = channel.getChannelId();
                    itemsRes.channelDescription = channel.getDescription();
                    itemsRes.channelFlag = channel.getFlag();
                    itemsRes.channelIconUrl = channel.getIconUrl();
                    itemsRes.channelName = channel.getName();
                } else {
                    itemsRes.message = "No channels";
                }
                itemsRes.localizeResult = ((PaymentChannelInfo) result.getData()).getLocalizeResult().ordinal();
            } else {
                itemsRes.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnPaymentOptionsLoaded, itemsRes);
        });
    }

    public static class GetPurchaseItemsResult extends BaseResult {
        public List<CompatibleIAPItem> data;
        public String channelId;
        public String channelName;
        public int channelFlag;
        public String channelDescription;
        public String channelIconUrl;
        public int localizeResult;
    }

    /**
     * An event purchase is built from itemId and eventId. region is set only when non-empty,
     * topupLimit only when above 0, and gameData only when non-empty. An empty itemId sends
     * resultCode -2 on OnEventPaymentProcessed without calling the facade.
     */
    public void ProcessEventPayment(int serverId, int roleId, String region, String itemId, String eventId, int topupLimit, String gameData) {
        SdkUnity.log("ProcessEventPayment() called with: region = [" + region + "], itemId = [" + itemId +"], eventId = [" + eventId + "], topupLimit = [" + topupLimit + "], serverId = [" + serverId + "], roleId = [" + roleId + "], gameData = [" + gameData + "]");
        if (TextUtils.isEmpty(itemId)) {
            sendIAPError(MsgType.OnEventPaymentProcessed, "Empty param : ItemId");
            return;
        }
        PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(itemId, eventId);
        if (!TextUtils.isEmpty(region)) {
            builder.setRegion(region);
        }
        builder.setServerId(serverId);
        builder.setRoleId(roleId);
        if (topupLimit > 0) {
            builder.setTopupLimit(topupLimit);
        }
        if (!TextUtils.isEmpty(gameData)) {
            builder.setGameData(gameData);
        }
        PurchaseRequestParams purchaseRequestParams = builder.build();
        // On init, a success is only logged with its event transaction id, while a failure sends a
        // ProcessPaymentResult carrying the error. onResult then sends a message on the same type
        // with the transaction or the error; extraInfo is not copied here, unlike in purchase.
        PaymentFacade.initPurchase(SdkUnity.getGameActivity(), purchaseRequestParams, new PaymentFacade.InitCallback() {
            @Override
            public void onInitResult(@NonNull ShareResult<?> initPurchaseResult) {
                if (initPurchaseResult.isSuccess()) {
                    SdkUnity.log("onEventInit result: success, eventTransactionId = " + ((EventInitResult) initPurchaseResult.getData()).getEventTransactionId());
                } else {
                    BaseResult baseResult = new IAP.ProcessPaymentResult();
                    baseResult.setMSDKError(initPurchaseResult.getError());
                    SdkUnity.sendToGame(MsgType.OnEventPaymentProcessed, baseResult);
                }
            }

            @Override
            public void onResult(@NonNull ShareResult<?> res, @NonNull PaymentExtraInfo extraInfo) {
                ProcessPaymentResult result = new ProcessPaymentResult();
                if (res.isSuccess()) {
                    result.transactionInfo = (TransactionInfo) res.getData();
                } else {
                    result.setMSDKError(res.getError());
                }
                SdkUnity.sendToGame(MsgType.OnEventPaymentProcessed, result);
            }
        });

    }

    /**
     * Uses the same validation and optional parameters as ProcessEventPayment, but the builder is
     * created from itemId alone, with no event id. The outcome goes to OnPaymentProcessed.
     */
    public void purchase(int serverId, int roleId, String itemId, String region, int topupLimit, String gameData) {
        SdkUnity.log("purchase() called with: serverId = [" + serverId + "], roleId = [" + roleId + "], itemId = [" + itemId + "], region = [" + region + "], topupLimit = [" + topupLimit + "], gameData = [" + gameData + "]");
        if (TextUtils.isEmpty(itemId)) {
            sendIAPError(MsgType.OnPaymentProcessed, "Empty param : ItemId");
            return;
        }
        PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(itemId);
        builder.setRoleId(roleId);
        builder.setServerId(serverId);
        if (!TextUtils.isEmpty(region)) {
            builder.setRegion(region);
        }
        if (topupLimit > 0) {
            builder.setTopupLimit(topupLimit);
        }
        if (!TextUtils.isEmpty(gameData)) {
            builder.setGameData(gameData);
        }
        PurchaseRequestParams purchaseRequestParams = builder.build();
        PaymentFacade.purchase(SdkUnity.getGameActivity(), purchaseRequestParams, (res, extraInfo) -> {
            ProcessPaymentResult result = new ProcessPaymentResult();
            if (res.isSuccess()) {
                result.transactionInfo = (TransactionInfo) res.getData();
            } else {
                result.setMSDKError(res.getError());
            }
            // paymentEligibility is set only when the extra info carries one, and stays null
            // otherwise. paymentStep is always copied, on success and failure alike.
            PaymentEligibility eligibility = extraInfo.getPaymentEligibility();
            if (eligibility != null) {
                result.paymentEligibility = eligibility;
            }
            result.paymentStep = extraInfo.getPaymentStep();
            SdkUnity.sendToGame(MsgType.OnPaymentProcessed, result);
        });
    }

    /**
     * A flat copy of the Denomination fields sent to the game. subscription is still the SDK's
     * Denomination.Subscription object, so its shape follows the SDK.
     */
    public static class CompatibleIAPItem {
        public String name;
        public String itemId;
        public int appPoints;
        public String iconUrl;
        public String price;
        public boolean isPromo;
        public int promoPoints;
        public int oneTimePromoPoints;
        public long rebateCardId;
        public long appItemId;
        public String pointName;
        public String priceCode;
        public String eventId;
        public long microPrice;
        public boolean localized;
        public Denomination.Subscription subscription;
        public boolean isSubscription;

        public CompatibleIAPItem(Denomination denomination) {
            name = denomination.getName();
            itemId = denomination.getItemId();
            appPoints = denomination.getAppPoints();
            iconUrl = denomination.getIconUrl();
            price = denomination.getPrice();
            isPromo = denomination.isPromo();
            promoPoints = denomination.getPromoPoints();
            oneTimePromoPoints = denomination.getOneTimePromoPoints();
            rebateCardId = denomination.getRebateCardId();
            appItemId = denomination.getAppItemId();
            pointName = denomination.getPointName();
            priceCode = denomination.getPriceCode();
            eventId = denomination.getEventId();
            microPrice = denomination.getMicroPrice();
            localized = denomination.getLocalized();
            subscription = denomination.getSubscription();
            isSubscription = denomination.isSubscription();
        }

        /**
         * Keeps input order and size. Unlike CompatibleRebateOptionItem.convertList there is no
         * null check, so the list must be non-null.
         */
        public static List<CompatibleIAPItem> convertList(List<Denomination> items) {
            List<CompatibleIAPItem> res = new ArrayList<>();
            for (Denomination item : items) {
                res.add(new CompatibleIAPItem(item));
            }

            return res;
        }
    }

    /**
     * Used by purchase, ProcessEventPayment and ShowPurchasePage. Only purchase fills
     * paymentEligibility and paymentStep, so in the other two they keep their defaults of null and
     * 0.
     */
    public static class ProcessPaymentResult extends BaseResult {
        public TransactionInfo transactionInfo;
        public PaymentEligibility paymentEligibility;
        public int paymentStep;
    }

    /**
     * Applies one rebate card by rebateId and sends redeemList, totalRedeemed and the RedeemInfo's
     * own errorMessage on OnRedeemResultObtained. Because that errorMessage comes from the
     * payload, a successful call can still carry text in it.
     */
    public void Redeem(int serverId, int roleId, long rebateId) {
        PaymentFacade.applyRebateCard(SdkUnity.getGameActivity(), rebateId, serverId, roleId, result -> {
            logResult("Redeem", result);
            RedeemResult redeemResult = new RedeemResult();
            if (result.isSuccess()) {
                RedeemInfo redeemInfo = (RedeemInfo) result.getData();
                redeemResult.redeemList = redeemInfo.getRedeemList();
                redeemResult.totalRedeemed = redeemInfo.getTotalRedeemed();
                redeemResult.errorMessage = redeemInfo.getErrorMessage();
            } else {
                redeemResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnRedeemResultObtained, redeemResult);
        });
    }

    /**
     * Calls queryRebateCard with no rebate id and maps the RedeemInfo exactly as Redeem does. The
     * result is sent on OnRedeemAll instead, so the game can tell the two replies apart.
     */
    public void RedeemAll(int serverId, int roleId) {
        PaymentFacade.queryRebateCard(SdkUnity.getGameActivity(), serverId, roleId, result -> {
            logResult("Redeem All Result", result);
            RedeemResult redeemResult = new RedeemResult();
            if (result.isSuccess()) {
                RedeemInfo redeemInfo = (RedeemInfo) result.getData();
                redeemResult.redeemList = redeemInfo.getRedeemList();
                redeemResult.totalRedeemed = redeemInfo.getTotalRedeemed();
                redeemResult.errorMessage = redeemInfo.getErrorMessage();
            } else {
                redeemResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnRedeemAll, redeemResult);
        });
    }

    /**
     * Unlike GetPaymentCountryCode, a missing activity is reported to the game, with resultCode -2
     * and "Activity is null". Otherwise queryCoins is called and the ScanResult is wrapped in
     * CompatibleScanResult.
     */
    public void ScanPurchaseInventory(int serverId, int roleId) {
        if (SdkUnity.getGameActivity() == null) {
            SdkUnity.log("ScanPurchaseInventory: Activity is null");
            ScanInAppPurchaseInventoryResult res = new ScanInAppPurchaseInventoryResult();
            res.resultCode = -2;
            res.message = "Activity is null";
            SdkUnity.sendToGame(MsgType.OnScanInAppPurchaseInventoryResult, res);
            return;
        }
        PaymentFacade.queryCoins(SdkUnity.getGameActivity(), serverId, roleId, result -> {
            ScanInAppPurchaseInventoryResult res = new ScanInAppPurchaseInventoryResult();
            if (result.isSuccess()) {
                res.data = new CompatibleScanResult((ScanResult) result.getData());
            } else {
                res.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnScanInAppPurchaseInventoryResult, res);
        });
    }

    public static class ScanInAppPurchaseInventoryResult extends BaseResult {
        public CompatibleScanResult data;
    }

    public static class CompatibleScanResult {
        /**
         * Holds the SDK's list as returned, while failedPurchases is always a fresh list built in
         * the constructor.
         */
        public List<PurchasedItemInfo> succeedPurchases;
        public List<CompatibleConsumptionFailure> failedPurchases;

        /**
         * Successful purchases are kept as returned. Each failure is reduced to productId, the
         * code from getError().getCode() and the error's localized message.
         */
        public CompatibleScanResult(ScanResult original) {
            this.succeedPurchases = original.getSucceedPurchases();
            this.failedPurchases = new ArrayList<>();

            // An empty failure list gives an empty, non-null failedPurchases.
            for (ConsumptionFailure failure : original.getFailedPurchases()) {
                failedPurchases.add(new CompatibleConsumptionFailure(failure));
            }
        }
    }

    public static class CompatibleConsumptionFailure {
        public String productId;
        public int errorCode;
        public String errorMessage;

        /**
         * Each failure's getError() must be non-null, since both the code and the message are read
         * from it.
         */
        public CompatibleConsumptionFailure(ConsumptionFailure original) {
            this.productId = original.getProductId();
            this.errorCode = original.getError().getCode();
            this.errorMessage = original.getError().getLocalizedMessage();
        }
    }


    /**
     * Used by Redeem and RedeemAll. errorMessage is separate from BaseResult's message and holds
     * the text from RedeemInfo.
     */
    public static class RedeemResult extends BaseResult {
        public List<RedeemInfo.RedeemResult> redeemList;
        public int totalRedeemed;
        public String errorMessage;
    }


    /**
     * requestInfo is JSON that Gson parses into UnityPurchaseParams. Keys must match that class's
     * field names exactly, for example itemsIds rather than itemIds. Absent keys leave ints at 0,
     * booleans false, and lists and strings null. The outcome goes out on OnPaymentProcessed, the
     * same type purchase uses, but without eligibility or step, and eventInfo is not read.
     */
    public void ShowPurchasePage(String orderNo, String requestInfo) {
        Gson gson = new Gson();
        PaymentInfoRequestParams paymentInfoRequestParams = gson.fromJson(requestInfo, UnityPurchaseParams.class).castToPaymentInfoRequestParams();
        PaymentFacade.purchaseVirtualCurrency(SdkUnity.getGameActivity(), orderNo, paymentInfoRequestParams, (result, eventInfo) -> {
            logResult("Embedded Window Result", result);
            ProcessPaymentResult unityResult = new ProcessPaymentResult();
            if (result.isSuccess()) {
                unityResult.transactionInfo = (TransactionInfo) result.getData();
            } else {
                unityResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnPaymentProcessed, unityResult);
        });
    }

    /**
     * Logs the payload's toString() on success or the error on failure. Success data must be
     * non-null, since toString() is called on it.
     */
    private <T> void logResult(String label, ShareResult<?> result) {
        if (result.isSuccess()) {
            SdkUnity.log(label + ":" + result.getData().toString());
        } else {
            SdkUnity.log(label + ":" + result.getError());
        }
    }

    /**
     * Builds a plain BaseResult with resultCode -2, the code every local validation check in this
     * class uses, and sends it on the given message type.
     */
    private void sendIAPError(MsgType msgType, String errorMessage) {
        BaseResult res = new BaseResult();
        res.resultCode = -2;
        res.message = errorMessage;
        SdkUnity.sendToGame(msgType, res);
    }

    /**
     * The Gson target for ShowPurchasePage; its field names are the JSON keys the game must send.
     */
    public static class UnityPurchaseParams {
        public int serverId;
        public int roleId;
        public int rebateFlag;
        public boolean localizeProductPrice;
        public int topupLimit;
        public String locale;
        public boolean isOfferPersonalized;
        public List<String> itemsIds;
        public List<String> appItemIds;
        public List<String> rebateIds;
        public String region;

        /**
         * Copies every field into PaymentInfoRequestParams. The lists and region are set even when
         * null. locale follows the two-part rule: "en_US" becomes Locale("en", "US"), and anything
         * else leaves it unset.
         */
        public PaymentInfoRequestParams castToPaymentInfoRequestParams() {
            PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();

            builder.setServerId(this.serverId);
            builder.setRoleId(this.roleId);
            // rebateFlag goes to setRebateId, the same setter LoadPaymentOptions feeds with
            // loadPromoPoints.
            builder.setRebateId(this.rebateFlag);
            builder.setLocalizeProductPrice(this.localizeProductPrice);
            builder.setItemIds(this.itemsIds);
            builder.setAppItemIds(this.appItemIds);
            builder.setRebateIds(this.rebateIds);
            builder.setRegion(this.region);
            builder.setOfferPersonalized(this.isOfferPersonalized);

            if (!TextUtils.isEmpty(this.locale)) {
                String[] languageCountry = this.locale.split("_");
                if (languageCountry.length == 2) {
                    builder.setLocale(new Locale(languageCountry[0], languageCountry[1]));
                }
            }

            // A topupLimit of 0 or below, including an absent JSON key, keeps the builder's
            // default.
            if(this.topupLimit > 0) {
                builder.setTopupLimit(this.topupLimit);
            }
            return builder.build();
        }
    }

}
