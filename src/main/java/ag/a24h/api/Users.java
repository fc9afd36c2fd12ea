/*
 * Loads, holds and updates the signed-in user's profile, network settings, cards, subscriptions,
 * payments and favorites by calling the users/self REST endpoints through DataSource. Each request
 * method builds a path array and an argument map, parses the response with Gson inside a
 * ResponseObject.LoaderAll callback, and passes the object or an error code to the caller's
 * loader. Results that the rest of the app reads are kept in static fields: user, network, cards,
 * payForms and the recommended-channel list. Language, audio and subtitle choices are stored as
 * GlobalVar preferences and looked up against the static network, so the lookup helpers return
 * empty values until network(...) has filled it. Debt and user-state calculations combine the
 * static user with the subscriptions held by DataMain.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Favorite;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.FixProviderWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Gson maps the users/self JSON onto the instance fields, while the static fields hold the single
 * current user and the data shared across the app.
 */
public class Users extends DataObject {
  private static final String TAG = "Users";

  /**
   * The current user, replaced as a whole by self, selfCached, both create overloads, updatePhone
   * and the instance parentalCode; timeZone changes only its two timezone fields.
   */
  public static Users user;
  /**
   * Set only by network(...); networkReal hands its result to the caller without storing it. The
   * Network language helpers read this field.
   */
  public static Network network;
  /**
   * Filled by Card.load and Card.loadCache and null until one of them succeeds, which cardCount
   * treats as zero cards.
   */
  public static Card[] cards;
  /**
   * Recommended channels and the System.currentTimeMillis() value taken after they were parsed;
   * channelsRecommended reuses the list for 60 000 ms, and renew clears it.
   */
  public static Channel[] channelsRecommendedList;
  private static long channelsRecommendedTime;
  /**
   * Last result of Account.loadPayForm, with each entry's index renumbered from 1.
   */
  public static Account.PayForms[] payForms;

  @SerializedName("id")
  public long id;
  @SerializedName("username")
  public String username;
  @SerializedName("parental_code")
  public String parental_code;
  /**
   * Provider attached to the user record; self copies it into Provider.current.
   */
  @SerializedName("provider")
  public Provider provider;

  @SerializedName("first_name")
  public String first_name;
  @SerializedName("last_name")
  public String last_name;
  @SerializedName("phone")
  public String phone;
  @SerializedName("email")
  public String email;
  /**
   * Seconds, as sent by timeZone, which divides the raw offset in milliseconds by 1000.
   */
  @SerializedName("timezone_utcoffset")
  public int timezone_utcoffset;
  @SerializedName("provider_uid")
  public String provider_uid;
  /**
   * Read by isGuest, and by getUserState, which returns "guest" at once when it is set.
   */
  @SerializedName("is_guest")
  public boolean is_guest;
  @SerializedName("timezone")
  public String timezone;
  /**
   * Checked before accounts when the balance helpers look for a positive amount.
   */
  @SerializedName("sources")
  public
  Sources[] sources;
  /**
   * getAccount and allowPayment test is_payment_allowed here; the balance helpers read amount.
   */
  @SerializedName("accounts")
  public
  Account[] accounts;

  /**
   * Static, so it counts the cards loaded for whoever is the current user; debt() uses it to
   * decide whether a renewing base subscription needs no payment.
   */
  public static int cardCount() {
    return cards == null ? 0 : cards.length;
  }

  /**
   * Returns the first strictly positive amount, scanning sources before accounts, as a string.
   * Zero and negative amounts are skipped, so a user whose only source holds -50 gets "0".
   * Example: sources [0, 120.5] and accounts [300] give "120.5".
   */
  public String userBalance() {
    if(sources != null) {
      for (Sources b: sources) {
        if (b.amount > 0) return String.valueOf(b.amount);
      }
    }

    // Both a null accounts array and one with no positive amount end in "0".
    if(accounts == null) return "0";
    for (Account b: accounts) {
      if (b.amount > 0) {
        return String.valueOf(b.amount);
      }
    }
    return "0";

  }

  /**
   * Numeric form of userBalance, with the same scanning order and the same skipping of
   * non-positive amounts; debt() starts its total from the negative of this value.
   */
  public float userBalanceValue() {
    if(sources != null) {
      for (Sources b: sources) {
        if (b.amount > 0) return b.amount;
      }
    }
    if(accounts != null) {
      for (Account b: accounts) {
        if (b.amount > 0) return b.amount;
      }
    }
    return 0;
  }

  /**
   * Sends the zone to users/self by PATCH and, on success, copies only the two timezone fields
   * from the response into the static user, keeping the rest of the loaded profile. The static
   * user must already be loaded, because onLoad writes into it.
   */
  public void timeZone(TimeZone timeZone,final UserLoad loader) {

    HashMap<String, String> args = new HashMap<>();
    // getRawOffset is in milliseconds and leaves out daylight saving, so a zone at UTC+3 sends
    // 10800000 / 1000 = 10800.
    args.put("timezone_utcoffset", String.valueOf(timeZone.getRawOffset()/1000));
    args.put("timezone", timeZone.getID());
    DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        // The response goes into a separate object; only its timezone fields are carried over.
        Users user2 = gson.fromJson(response, Users.class);
        user.timezone_utcoffset = user2.timezone_utcoffset;
        user.timezone = user2.timezone;
        if(loader != null) loader.onLoad(user);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader != null) loader.onError(code,message);
      }
    }, args);

  }

  /**
   * Sends the same code under both parental_code and pincode, then replaces the static user with
   * the profile the server returns.
   */
  public void parentalCode(String parentalCode,final UserLoad loader) {

    HashMap<String, String> args = new HashMap<>();
    args.put("parental_code", parentalCode);
    args.put("pincode", parentalCode);
    DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        user = gson.fromJson(response, Users.class);
        if(loader != null) loader.onLoad(user);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader != null) loader.onError(code,message);
      }
    }, args);

  }

  /**
   * Builds the account label for display. By default the phone is formatted with
   * GlobalVar.maskedText using the pattern "+0 (000) 000-00-00" with '0' as the placeholder; when
   * the use_provider_mask resource is true and the network provider has a phone mask, that mask
   * with '*' is used instead.
   */
  public String userName() {
    String text = "" + GlobalVar.maskedText("+0 (000) 000-00-00", user.phone, '0');

    if(WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask)
            && Users.network.provider != null && Users.network.provider.phoneMask != null) {
      text = GlobalVar.maskedText(Users.network.provider.phoneMask,user.phone,'*');
    }


    // Login-based auth discards the masked phone and shows the username under the
    // settings_contract label; any other auth type shows the masked phone under settings_account.
    if (GlobalVar.GlobalVars().getAuthType()== GlobalVar.AuthType.login) {
      String app_pref = WinTools.CurrentActivity().getString(R.string.app_pref);

      // app_pref may contain {prv}, which is replaced by the provider id when the network has a
      // provider and by nothing otherwise. For example, a template "p{prv}-" with provider 7
      // strips "p7-" from "p7-1234", leaving "1234".
      if(network.provider!= null) {
        app_pref = app_pref.replace("{prv}",String.valueOf(Users.network.provider.id));
      } else {
        app_pref = app_pref.replace("{prv}","");
      }
      String s = user.username.replace(app_pref, "");

      // A second pass strips the prefix with {prv} removed, so usernames that carry no provider id
      // are cleaned as well.
      s = s.replace(WinTools.CurrentActivity().getString(R.string.app_pref).replace("{prv}",""), "");
      text = WinTools.getString(R.string.settings_contract) + ": " + s;
    } else {
      text = WinTools.getString(R.string.settings_account) + ": " + text;
    }

    return text;
  }

  /**
   * Callback shared by networkReal and network; failures arrive through the onError inherited from
   * LoaderResult.
   */
  public interface NetworkLoad extends ResponseObject.LoaderResult {
    void onLoad(Network network);
  }

  /**
   * Fetches users/self/network without a provider argument and passes the parsed Network straight
   * to the caller. Nothing is stored in the static network and initLanguages is not run, so
   * preferences and locale stay unchanged. Parse failures and runtime exceptions are reported as
   * onError(-1, null).
   */
  public static void networkReal(final NetworkLoad LoaderOne) {

    DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Network network = gson.fromJson(response, Network.class);
          LoaderOne.onLoad(network);
        } catch (JsonSyntaxException | NoSuchFieldError | IllegalStateException e) {
          LoaderOne.onError(-1, null);
        }catch (RuntimeException e) {
          LoaderOne.onError(-1, null);
        }
      }

      @Override
      public void onError(int code, Message message) {
        LoaderOne.onError(code, message);
      }
    }, null);
  }

  /**
   * Fetches users/self/network, adding a provider argument when
   * FixProviderWrapper.getFixProvider() returns a non-empty string. It then stores the result in
   * the static network and applies its languages before notifying the caller.
   */
  public static void network(final NetworkLoad LoaderOne) {
    HashMap<String, String> args = new HashMap<>();

    if(!FixProviderWrapper.getFixProvider().isEmpty()) {
      args.put("provider", (FixProviderWrapper.getFixProvider()));
    }

    DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Log.i(TAG, "Network:" + response);
          // The static field must be assigned before initLanguages runs, because that method and
          // the availableLanguage helpers it calls read Users.network rather than the new
          // instance.
          network = gson.fromJson(response, Network.class);
          network.initLanguages();

          LoaderOne.onLoad(network);
        } catch (NoSuchFieldError | NoSuchMethodError | GenericSignatureFormatError | RuntimeException e) {
          LoaderOne.onError(-1, null);
        }
      }

      @Override
      public void onError(int code, Message message) {
        LoaderOne.onError(code, message);
      }
    }, args);
  }

  /**
   * Response of the parental-code SMS request; result holds the server's string as it is.
   */
  public static class SMSResult extends DataObject {
    @SerializedName("result")
    public String result;

    public interface load extends ResponseObject.LoaderResult {
      void onLoad(SMSResult source);
    }
  }

  /**
   * Asks the server to send the parental code by SMS, posting method=sms to
   * users/self/parental_code/send. Unlike the instance overload, it does not touch the static
   * user. Parse failures become onError(-1) carrying the exception message.
   */
  public static void parentalCode(final SMSResult.load smsResultLoader) {

    HashMap<String, String> args = new HashMap<>();
    args.put("method", "sms");
    DataSource.post(new String[]{"users", "self", "parental_code", "send"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          SMSResult response1 = new Gson().fromJson(response, SMSResult.class);
          if (smsResultLoader != null) smsResultLoader.onLoad(response1);
        } catch (JsonSyntaxException | VerifyError e) {
          if (smsResultLoader != null)
            smsResultLoader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message message) {
        if (smsResultLoader != null) smsResultLoader.onError(code, message);
      }
    }, args);

  }

  /**
   * Loads users/self through DataSource.callCache, with the same trailing arguments used by
   * Card.loadCache and subscriptions. It replaces the static user, notifies the caller and then
   * starts the cached card load. Unlike self, it leaves Provider.current unchanged.
   */
  public static void selfCached(final UserLoad LoaderOne) {

    DataSource.callCache(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          user = new Gson().fromJson(response, Users.class);
          // The caller is notified before the cards arrive, so cards may still be null or hold the
          // previous list inside onLoad; cardCount copes with null.
          if(LoaderOne!= null) LoaderOne.onLoad(user);

          // A failed card load is reported to the same UserLoad as onError(-1) after onLoad has
          // already run, so a caller can receive both callbacks.
          Card.loadCache(new Card.CardLoad() {
            @Override
            public void onLoad(Card[] cards) {
              Log.i(TAG,"load cards:"+ cards.length);
            }

            @Override
            public void onError(int code, Message message) {
              if(LoaderOne!= null) LoaderOne.onError(-1, message);
            }
          });
        } catch (JsonSyntaxException |StackOverflowError |IncompatibleClassChangeError|NoClassDefFoundError|UnsupportedOperationException e) {
          if(LoaderOne!= null) LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
        }catch (RuntimeException e) {
          if(LoaderOne!= null) LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        // Runs after either branch. When parsing threw, the static user still holds the previous
        // profile, and that profile's id is the one set on Crashlytics.
        if(user!= null) {
          FirebaseCrashlytics.getInstance().setCustomKey("user_id", user.id);
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(LoaderOne!= null) LoaderOne.onError(code, message);
      }
    },null, false, 300000L);
  }

  /**
   * Uncached counterpart of selfCached: reloads users/self, stores the user, records its provider
   * as Provider.current, notifies the caller and then reloads the cards without the cache.
   */
  public static void self(final UserLoad LoaderOne) {

    DataSource.call(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          user = new Gson().fromJson(response, Users.class);
          // Gson returns null for an empty body, and this check keeps user.provider from being
          // read from a missing user.
          if(user != null) Provider.setCurrent(user.provider);
          if(LoaderOne!= null) LoaderOne.onLoad(user);
          Card.load(new Card.CardLoad() {
            @Override
            public void onLoad(Card[] cards) {
              Log.i(TAG,"load cards:"+ cards.length);
            }

            @Override
            public void onError(int code, Message message) {
              if(LoaderOne!= null) LoaderOne.onError(-1, message);
            }
          });

        } catch (JsonSyntaxException | IllegalArgumentException e) {

          if(LoaderOne!= null) LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        if(user!= null) {
          // The Crashlytics call is wrapped so that a NullPointerException it throws does not
          // escape the network callback.
          try {
            FirebaseCrashlytics.getInstance().setCustomKey("user_id", user.id);
          } catch(NullPointerException e) {
            e.printStackTrace();
          }
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(LoaderOne!= null) LoaderOne.onError(code, message);
      }
    },null);
  }

  public interface UserLoad extends ResponseObject.LoaderResult {
    void onLoad(Users users);
  }

  /**
   * Provider description embedded in both the user and the network responses; current is a
   * process-wide copy that only self sets.
   */
  public static class Provider extends DataObject {
    @SerializedName("id")
    public Long id;
    @SerializedName("name")
    public String name;
    @SerializedName("proxy")
    public String proxy;
    @SerializedName("phone_mask")
    public String phoneMask;
    @SerializedName("auto_auth")
    public String autoAuth;
    @SerializedName("is_allow_additional_packets_without_base")
    public boolean isAllowAdditionalPacketsWithoutBase;
    @SerializedName("free_channels_count")
    public int freeChannelsCount;
    @SerializedName("landing")
    public Landing landing;
    @SerializedName("currency")
    public Currency currency;

    static protected Provider current;

    /**
     * freeChannelsCount is a String here, while the field of the same name on Provider is an int.
     */
    public static class Landing extends DataObject {
      @SerializedName("shortname")
      public String shortname;
      @SerializedName("free_channels_count")
      public String freeChannelsCount;
      @SerializedName("logo")
      public String logo;
      @SerializedName("login")
      public Login login;
      @SerializedName("support")
      public Support support;
      @SerializedName("url")
      public String url;

      public static class Support extends DataObject {
        @SerializedName("phone")
        public String phone = "";
        @SerializedName("email")
        public String email = "";
        @SerializedName("url")
        public String url = "";

      }

    }
    /**
     * Returns null until self has parsed a user.
     */
    public static void setCurrent(Provider provider) {current = provider;}
    public static Provider getCurrent() {return current;}
  }

  /**
   * Currency description with upper-case JSON keys, used by both Provider and Network.
   */
  public static class Currency extends DataObject {
    @SerializedName("UTF_NAME")
    public String utfNAME;
    @SerializedName("ISO_CODE")
    public String isoCode;
    @SerializedName("ASCII_NAME")
    public String asciiNAME;
    @SerializedName("FORMAT")
    public String format;
  }

  /**
   * Title and description text used by both Provider.Landing and Network.Default.
   */
  public static class Login {
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
  }

  /**
   * Result of users/self/network: location, provider, service URLs, defaults, flags and language
   * lists. Most of its language helpers are static and act on Users.network, not on the instance
   * they are reached through.
   */
  public static class Network extends DataObject {
    @SerializedName("city")
    public String city;
    @SerializedName("country")
    public String country;
    @SerializedName("net")
    public String net;
    @SerializedName("remote")
    public String remote;
    @SerializedName("provider")
    public Provider provider;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("timezone")
    public String timezone;
    @SerializedName("media_url")
    public String media_url;
    @SerializedName("static_url")
    public String static_url;
    @SerializedName("speedtest_url")
    public String speedTestUrl;
    @SerializedName("agreement")
    public String agreement;
    @SerializedName("privacy")
    public String privacy;
    @SerializedName("terms")
    public String terms;
    /**
     * Mapped from the JSON key "default", which is a Java keyword and cannot be used as a field
     * name.
     */
    @SerializedName("default")
    public Default default1;
    @SerializedName("is_registration_allowed")
    public boolean is_registration_allowed;
    @SerializedName("is_guest_allowed")
    public boolean is_guest_allowed;
    /**
     * Language lists keyed by category; the code reads the keys "available", "audio" and
     * "subtitle", and initLanguages sorts each list by priority.
     */
    @SerializedName("languages")
    public HashMap<String, Language[]> languages;

    @SerializedName("currency")
    public Currency currency;

    @SerializedName("wamp")
    public WAMP wamp;

    public static class WAMP extends DataObject {
      @SerializedName("router")
      public String router;
      @SerializedName("realm")
      public String realm;
    }

    @SerializedName("promo_days")
    public int promo_days;

    /**
     * priority sets the sort order and also names the audio preference slot, language_audio
     * followed by the priority.
     */
    public static class Language {
      @SerializedName("key")
      public String key;
      @SerializedName("name")
      public String name;
      @SerializedName("priority")
      public int priority;
      @SerializedName("interface")
      public boolean use_interface;

    }

    public HashMap<String, Language[]> getLanguages() {
      return languages;
    }

    /**
     * Null when there is no map, and also when the map has no "available" key.
     */
    public Language[] getAvailable_languages() {
      if(languages != null)
      return languages.get("available");
      return null;
    }

    /**
     * Moves the stored interface language choice to the next entry, wrapping at the end, and
     * returns the name of the new choice. With keys [a, b, c] and "b" stored, z ends at 1 and (1 +
     * 1) % 3 = 2 picks "c"; from "c" it wraps to "a".
     */
    public static String nextAvailableLanguages() {
      Language[] lng = network.getAvailable_languages();

      // With no available languages nothing is stored and the result is empty.
      if(lng == null || lng.length == 0) return "";
      String available = GlobalVar.GlobalVars().getPrefStr("available_languages", lng[0].key);
      boolean found = false;
      // z counts the entries skipped before the match, so at the match it equals that entry's
      // index.
      int z = 0;
      for(Language l:lng) {
        if(!l.key.equals(available)) {
          z++;
          continue;
        }
        String s =  lng[(z+1) % lng.length].key;
        Log.i(TAG,"nextLang: language:" + s +" z:"+(z+1));

        GlobalVar.GlobalVars().setPrefStr("available_languages", s);
        found = true;
        break;
      }
      // A stored key that is not in the list resets the choice to the first entry.
      if(!found) GlobalVar.GlobalVars().setPrefStr("available_languages", lng[0].key);
      return Users.network.availableLanguages();
    }

    /**
     * Moves the audio choice stored for a slot one entry backwards through getAudioLanguages. s
     * starts at the last key and takes each key before the match: with [a, b, c], a stored "b"
     * gives "a", a stored "a" wraps to "c", and a key not in the list ends at "c".
     */
    public static String nextAvailableAudioLanguages(int position) {
      if(Users.network.getAudioLanguages().length == 0) return "";
      String available = GlobalVar.GlobalVars().getPrefStr("language_audio" + position, Users.network.getAudioLanguages()[0].key);
      // An empty stored value leaves the slot unchanged.
      if(available.isEmpty()) return "";
      String s =  Users.network.getAudioLanguages()[Users.network.getAudioLanguages().length-1].key;
      for(Language l:Users.network.getAudioLanguages()) {
        if(l.key.equals(available)) break;
        s=l.key;
      }
      GlobalVar.GlobalVars().setPrefStr("language_audio" + position, s);
      return Users.network.availableLanguages();
    }

    /**
     * Same backward step for subtitle slots, but an empty stored value is not treated separately:
     * it matches no key, so the slot becomes the last key.
     */
    public static String nextAvailableSubTileLanguages(int position) {
      Language[] lang = Users.network.getSubtitleLanguages();
      if(lang.length == 0) return "";
      String available = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + position, lang[0].key);
      String s =  lang[lang.length-1].key;
      for(Language l:lang) {
        if(l.key.equals(available)) break;
        s=l.key;
      }
      GlobalVar.GlobalVars().setPrefStr("language_subtitle" + position, s);

      return Users.network.availableLanguages();
    }

    /**
     * Matches the stored interface language choice against the current list and falls back to the
     * first entry when nothing or an unknown key is stored. On Android N and later, initLanguages
     * has sorted the list, so the first entry has the lowest priority. Returns null before network
     * is loaded or when it has no available list.
     */
    public static Language availableLanguage() {
      if (Users.network == null) return null;
      Language[] lng = network.getAvailable_languages();
      if(lng == null || lng.length == 0) return null;
      String available = GlobalVar.GlobalVars().getPrefStr("available_languages", lng[0].key);

      for(Language l:lng) {
        if(l.key.equals(available)) return l;
      }

      return lng[0];
    }

    /**
     * Display name of availableLanguage, or an empty string when there is none.
     */
    public static String availableLanguages() {
      if (Users.network == null) return "";
      Language lng = availableLanguage();
      if(lng == null) return "";
      return lng.name;
    }

    /**
     * Key of availableLanguage; initLanguages stores it as language_interface.
     */
    public static String availableLanguagesCode() {
      if (Users.network == null) return "";
      Language lng = availableLanguage();
      if(lng == null) return "";
      return lng.key;
    }

    /**
     * Returns the key stored under the given preference name if it is still offered, otherwise the
     * first audio key. The result is empty when network is missing or has no audio languages.
     */
    public static String availableAudio(String property) {
      if (Users.network == null) return "";
      Language[] lang = network.getAudioLanguages();

      if(lang.length == 0) return "";
      String available = GlobalVar.GlobalVars().getPrefStr(property, lang[0].key);

      for(Language l:lang) {
        if(l.key.equals(available)) return available;
      }

      return lang[0].key;
    }

    /**
     * Same lookup as availableAudio, over the subtitle list.
     */
    public static String availableSubTile(String property) {
      if (Users.network == null) return "";
      Language[] lang = network.getSubtitleLanguages();

      if(lang.length == 0) return "";
      String available = GlobalVar.GlobalVars().getPrefStr(property, lang[0].key);

      for(Language l:lang) {
        if(l.key.equals(available)) return available;
      }

      return lang[0].key;
    }

    /**
     * Never returns null: a missing map or key gives an empty array, which the length checks in
     * the static helpers rely on.
     */
    public Language[] getSubtitleLanguages() {
      if(languages != null && languages.get("subtitle") != null)
        return languages.get("subtitle");
      return new Language[0];
    }

    public Language[] getAudioLanguages() {
      if(languages != null && languages.get("audio") != null)
        return languages.get("audio");
      return new Language[0];
    }

    /**
     * Runs after each network(...) load. It sorts every language list by ascending priority, only
     * on Android N and later where Map.forEach exists, then stores the resolved interface language
     * and fills in missing audio and subtitle slot preferences. Finally it applies the stored
     * interface language as the app locale.
     */
    protected void initLanguages() {
      if(languages != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          languages.forEach((c, l) -> {
            // Subtraction comparator: priority 1 sorts before 3 because 1 - 3 is negative.
            Arrays.sort(l, (a, b) -> a.priority-b.priority);
          });
        }
      }
      Language[] lng = getAvailable_languages();
      if(lng!= null && lng.length>0) {
        // language_interface is overwritten on every load with the resolved available choice, so
        // the interface locale follows available_languages.
        GlobalVar.GlobalVars().setPrefStr("language_interface", availableLanguagesCode());
      }

      if(getAudioLanguages().length > 0 ) {
        for(Language l:getAudioLanguages()) {
          // Audio slots are keyed by each language's priority and filled only when empty, so an
          // earlier choice is kept; priorities 1 and 2 create language_audio1 and language_audio2.
          if(GlobalVar.GlobalVars().getPrefStr("language_audio" + l.priority).isEmpty()) {

            GlobalVar.GlobalVars().setPrefStr("language_audio" + l.priority, l.key);
          }
        }
      }

      if(network.getSubtitleLanguages().length > 0 ) {
        // Subtitle slots are keyed by 1-based position in the list instead, so the first subtitle
        // language fills language_subtitle1.
        int z = 1;
        for(Language l:getSubtitleLanguages()) {
          if(GlobalVar.GlobalVars().getPrefStr("language_subtitle" + z).isEmpty()) {
            GlobalVar.GlobalVars().setPrefStr("language_subtitle" + z, l.key);
          }
          z++;
        }
      }
      // Reads the preference back instead of using the computed code, so when there is no
      // available list, the interface language stored earlier is applied again.
      PropertyWrapper.setLocale(GlobalVar.GlobalVars().getPrefStr("language_interface"));
    }

    public static class Default {
      @SerializedName("logo")
      public String logo;
      @SerializedName("support")
      public Support support;
      @SerializedName("login")
      public Login login;

      /**
       * This plain class has an implicit no-argument constructor, which Gson uses, so the
       * empty-string defaults remain when the JSON leaves a key out.
       */
      public static class Support {
        @SerializedName("url")
        public String url = "";
        @SerializedName("phone")
        public String phone = "";
        @SerializedName("email")
        public String email = "";
      }

    }
  }

  /**
   * False when no user has been loaded.
   */
  public static boolean isGuest() {
    if (user != null) return user.is_guest;
    return false;
  }

  /**
   * Request body entry for subscribe, subscribes and Account.rebill; renew is always sent as true.
   */
  static class AddPacket extends DataObject {
    @SerializedName("packet_id")
    final int packet_id;
    @SerializedName("renew")
    final boolean renew;
    AddPacket(int packet_id) {
      this.packet_id = packet_id;
      this.renew = true;
    }
  }

  /**
   * Payment reminder built by debt() and emptyDebt(): the sum to pay, the time in milliseconds
   * until the earliest relevant end, and optionally the packet to offer.
   */
  public static class Debt extends DataObject {
    @SerializedName("sum")
    public float sum;
    @SerializedName("time")
    public long time;
    /**
     * Sent as skipAd and false in both constructors, since field initializers run before the
     * constructor bodies.
     */
    @SerializedName("skipAd")
    public boolean skip = false;

    @SerializedName("packet")
    public Packet packet;


    public Debt(long time, float sum) {
      this.sum = sum;
      this.time = time;

    }
    /**
     * Used for users with no subscriptions: time is 0 and the packet to offer is attached.
     */
    public Debt(Packet packet, float sum) {
      this.sum = sum;
      this.time = 0;
      this.packet = packet;
    }

  }

  public static class Sources extends DataObject {
    @SerializedName("amount")
    public float amount;
    @SerializedName("id")
    public
    String id;

  }

  public static class Card extends DataObject {
    @SerializedName("name")
    public String name;
    @SerializedName("number")
    public String number;
    @SerializedName("id")
    public String id;
    /**
     * Boxed, so it stays null when the response leaves it out.
     */
    @SerializedName("is_primary")
    public Boolean is_primary;

    interface CardLoad extends ResponseObject.LoaderResult {
      void onLoad(Card[] source);
    }

    /**
     * Cached fetch of users/self/cards into the static cards. Any exception inside the try,
     * including one thrown by the loader's own onLoad, is reported as onError(-1, null).
     */
    static void loadCache(final CardLoad loader) {
      DataSource.callCache(new String[]{"users", "self", "cards"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            cards = new Gson().fromJson(response, Card[].class);
            if (loader != null) loader.onLoad(cards);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if (loader != null) loader.onError(code, message);
        }
      }, null, false, 300000);
    }

    /**
     * Uncached counterpart of loadCache, with the same storing and error handling.
     */
    static void load(final CardLoad loader) {
      DataSource.call(new String[]{"users", "self", "cards"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            cards = new Gson().fromJson(response, Card[].class);
            if(loader!=null) loader.onLoad(cards);
          } catch (Exception e) {
            if(loader!=null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, null);
    }
  }

  /**
   * Separate users/self/balance request; the result goes only to the caller, and nothing static is
   * updated.
   */
  public static class Balance extends DataObject {

    @SerializedName("balance")
    public float balance;

    static public void load(final Load loader) {
      DataSource.call(new String[]{"users", "self", "balance"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            Balance balance = new Gson().fromJson(response, Balance.class);
            if(loader!=null) loader.onLoad(balance);
          } catch (JsonSyntaxException e) {
            if(loader!=null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, null);
    }
    public interface Load extends ResponseObject.LoaderResult {
      void onLoad(Balance account);
    }
  }

  /**
   * One billing account of the user. Its id is the path segment of every payforms request below,
   * and amount and is_payment_allowed feed the balance and payment checks in Users.
   */
  public static class Account extends DataObject {

    @SerializedName("id")
    String id;
    @SerializedName("amount")
    float amount;
    @SerializedName("is_payment_allowed")
    boolean is_payment_allowed;


    /**
     * Posts one AddPacket per packet, all with renew=true, to this account's payforms/rebill and
     * passes the parsed PayInfo to the loader.
     */
    public void rebill(Packet[] packets, final PayInfo.load loader) {
      AddPacket[] rebill = new AddPacket[packets.length];

      for(int i = 0;i < packets.length; i++) {
        rebill[i] = new AddPacket(packets[i].id);
      }

      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "rebill"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          PayInfo response1 = new Gson().fromJson(response, PayInfo.class);
          if(loader!=null) loader.onLoad(response1);
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, rebill);
    }


    /**
     * url and full_url both come from the response; loadPayInfo copies full_url over url before
     * handing the object on.
     */
    public static class PayInfo extends DataObject {
      @SerializedName("url")
      public String url;
      @SerializedName("full_url")
      public String full_url;

      @SerializedName("transaction")
      public Transaction transaction;

      public interface load extends ResponseObject.LoaderResult {
        void onLoad(PayInfo source);
      }
    }
    public static class Transaction extends DataObject {

      @SerializedName("source_tid")
      public String source_tid;
      @SerializedName("account")
      public Account account;
      @SerializedName("id")
      public String id;
      @SerializedName("amount")
      public float amount;
      @SerializedName("status")
      public String status;
      @SerializedName("source")
      public Source source;

      @SerializedName("status_description")
      public String statusDescription;

      /**
       * Fetches users/self/transactions/<id> with an empty argument map and passes a new
       * Transaction to the loader; this object is not updated.
       */
      public void info(final loadOne loader) {

        HashMap<String, String> args = new HashMap<>();

        DataSource.call(new String[]{"users", "self", "transactions", String.valueOf(id)}, new ResponseObject.LoaderAll() {
          @Override
          public void onLoad(String response) {
            try {
              Transaction transaction = new Gson().fromJson(response, Transaction.class);
              if(loader!=null) loader.onLoad(transaction);
            } catch (Exception e) {
              if(loader!=null) loader.onError(-1, null);
            }
          }
          @Override
          public void onError(int code, Message message) {
            if(loader!=null) loader.onError(code, message);
          }
        }, args);
      }
      public interface loadOne extends ResponseObject.LoaderResult {
        void onLoad(Transaction source);

      }
    }

    public static class Source extends DataObject {
      @SerializedName("name")
      public String name;
      @SerializedName("id")
      public int id;

    }

    public interface loadAll extends ResponseObject.LoaderResult {
      void onLoad(PayForms[] sources);
    }
    /**
     * Fetches this account's pay forms and stores them in the static payForms. It numbers them
     * from 1 in response order, overwriting any index from the JSON, so three forms get 1, 2 and
     * 3. Exceptions, including those from the loader's onLoad, end in onError(-1, null).
     */
    public void loadPayForm(final loadAll loader) {
      DataSource.call(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          Log.i(TAG, "tag" + response);
          try {
            payForms = new Gson().fromJson(response, PayForms[].class);
            int z = 1;

            for(PayForms pf : payForms) {
              pf.index = z;
              z++;
            }
            if(loader!=null) loader.onLoad(payForms);
          } catch (Exception e) {
            if(loader!=null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, null);
    }

    /**
     * A payment option whose payforms array lists the concrete forms; loadPayInfo and
     * loadPayInfoPhone send only the first form's params.
     */
    public static class PayForms extends DataObject {
      @SerializedName("id")
      public String id;
      @SerializedName("description")
      public String description;
      @SerializedName("title")
      public String title;
      @SerializedName("payforms")
      PayForm[] payforms;
      @SerializedName("is_active")
      public boolean is_active;
      @SerializedName("index")
      public int index;

      static class PayForm extends DataObject {

        @SerializedName("shortname")
        String shortname;
        @SerializedName("params")
        Map<String, String> params;

      }

      /**
       * True when any form's shortname is "phone". The loop expects payforms to be present.
       */
      public boolean hasPhone() {
        for(PayForm payForm: payforms) {
          if(payForm.shortname != null && payForm.shortname.equals("phone")) {
            return true;
          }
        }
        return false;
      }

      /**
       * True when any form's shortname is "short_url", the endpoint that loadPayInfo posts to.
       */
      public boolean hasUrl() {
        for(PayForm payForm: payforms) {
          if(payForm.shortname != null && payForm.shortname.equals("short_url")) {
            return true;
          }
        }
        return false;
      }

    }

    /**
     * Requests a payment link from payforms/short_url. The arguments are the amount, whether to
     * save the card, is_sms_send=false, and every param of the first form, with a "paysystems" key
     * renamed to "paysystem_shortname".
     */
    public void loadPayInfo(PayForms payform,float amount,boolean useCart, final PayInfo.load loader) {
      HashMap<String, String> args = new HashMap<>();
      args.put("amount", String.valueOf(amount));
      args.put("is_save_card", String.valueOf(useCart));
      args.put("is_sms_send", String.valueOf(false));

      // Only payforms[0] is read; a param whose key matches a fixed argument above overwrites it.
      for(Map.Entry<String, String> entry : payform.payforms[0].params.entrySet()){
        String key = entry.getKey();
        String val = entry.getValue();
        args.put(key.equals("paysystems") ? "paysystem_shortname" : key,val);
      }
      // When the stb boolean resource is false, the pay system is set to "payonline", replacing
      // any value copied from the params.
      if(!WinTools.getContext().getResources().getBoolean(R.bool.stb)) {
        args.put("paysystem_shortname", "payonline");
      }
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "short_url"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            PayInfo payInfo = new Gson().fromJson(response, PayInfo.class);
            Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
            // The full link replaces the short one in url before the loader receives the object.
            payInfo.url = payInfo.full_url;
            if(loader!=null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if(loader!=null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, args);
    }

    /**
     * Phone payment posted to payforms/phone, with the amount, the phone and the first form's
     * params (renaming paysystems the same way); no card-saving or SMS flags are sent.
     */
    public void loadPayInfoPhone(PayForms payform,String phone,float amount, final PayInfo.load loader) {
      HashMap<String, String> args = new HashMap<>();
      args.put("amount", String.valueOf(amount));
      args.put("phone", phone);


      for(Map.Entry<String, String> entry : payform.payforms[0].params.entrySet()){
        String key = entry.getKey();
        String val = entry.getValue();
        args.put(key.equals("paysystems") ? "paysystem_shortname" : key,val);
      }

      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "phone"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            PayInfo response1 = new Gson().fromJson(response, PayInfo.class);
            if(loader!=null) loader.onLoad(response1);
          } catch (Exception e) {
            if(loader!=null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, args);
    }

    /**
     * Posts to payforms/linkedcard; the phone argument is sent as card_id, and the pay system is
     * fixed to "payonlinetv".
     */
    public void loadPayInfoLink(String phone,float amount, final PayInfo.load loader) {
      HashMap<String, String> args = new HashMap<>();
      args.put("amount", String.valueOf(amount));
      args.put("card_id", phone);
      args.put("paysystem_shortname","payonlinetv");

      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "linkedcard"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            PayInfo payInfo = new Gson().fromJson(response, PayInfo.class);
            if(loader!=null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if(loader!=null) loader.onError(-1, null);
          }
        }
        @Override
        public void onError(int code, Message message) {
          if(loader!=null) loader.onError(code, message);
        }
      }, args);
    }
  }

  /**
   * First account that allows payment, or null when there are no accounts or none allows it;
   * allowPayment applies the same test as a boolean.
   */
  public Account getAccount() {
    if (accounts == null) return null;
    for (Account a: accounts) {
      if (a.is_payment_allowed) return a;
    }
    return null;
  }

  /**
   * Registers a user with the phone as both phone and username and makes the response the static
   * user. LoaderOne is called without a null check, so a loader must be passed.
   */
  public static void create(String phone, final UserLoad LoaderOne) {

    HashMap<String, String> args = new HashMap<>();
    args.put("phone", phone);
    args.put("username", phone);
    DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {

        Gson gson = new Gson();

        user = gson.fromJson(response, Users.class);

        LoaderOne.onLoad(user);
      }

      @Override
      public void onError(int code, Message message) {
        LoaderOne.onError(code, message);
      }
    }, args);
  }

  /**
   * PATCHes only the phone and replaces the static user with the returned profile. LoaderOne is
   * used without a null check on success and on server errors.
   */
  public void updatePhone(String phone,final UserLoad LoaderOne) {
    HashMap<String, String> args = new HashMap<>();
    args.put("phone", phone);
    DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          user = new Gson().fromJson(response, Users.class);
          LoaderOne.onLoad(user);
        } catch (JsonSyntaxException e) {

          if(LoaderOne!= null) LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }
      @Override
      public void onError(int code, Message message) {
        LoaderOne.onError(code, message);
      }
    }, args);

  }

  /**
   * Creates a guest account (is_guest=true) from a username and password and stores the response
   * as the static user.
   */
  public static void create(String username, String password, final UserLoad LoaderOne) {

    HashMap<String, String> args = new HashMap<>();
    args.put("username", username);
    args.put("password", password);
    args.put("is_guest", "true");

    DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {

        try {
          Gson gson = new Gson();
          user = gson.fromJson(response, Users.class);
          LoaderOne.onLoad(user);
        } catch (JsonSyntaxException e) {

          if(LoaderOne!= null) LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        LoaderOne.onError(code, message);
      }
    }, args);
  }

  /**
   * Full channel list for the user, passed to the loader without caching or storing.
   */
  public static void channels(final Channel.Loader loader) {
    HashMap<String, String> args = new HashMap<>();
    DataSource.call(new String[]{"users", "self", "channels"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Channel[] channels = gson.fromJson(response, Channel[].class);
          loader.onLoad(channels);
        } catch (JsonSyntaxException e) {

          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    },args);
  }

  /**
   * Drops the cached recommended channels, so the next channelsRecommended call goes to the server
   * whatever the cache's age.
   */
  public static void renew() {
     channelsRecommendedList = null;
  }

  /**
   * Returns up to 30 recommended channels, from memory when possible; loader must be non-null on
   * the success paths.
   */
  public static void channelsRecommended(final Channel.Loader loader) {
    long chrTime = System.currentTimeMillis();
    // The cache holds for 60 * 1000 = 60 000 ms. If the list was stored at 10:00:00, a call at
    // 10:00:45 reuses it and one at 10:01:01 requests it again.
    if(channelsRecommendedList != null && chrTime - channelsRecommendedTime < 60 * 1000) {
      loader.onLoad(channelsRecommendedList);
      return;
    }

    HashMap<String, String> args = new HashMap<>();
    args.put("limit","30");

    DataSource.call(new String[]{"users", "self", "channels", "recommended"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          channelsRecommendedList = gson.fromJson(response, Channel[].class);
          // The time is recorded only after a successful parse, which starts a new 60-second
          // window.
          channelsRecommendedTime = System.currentTimeMillis();
          loader.onLoad(channelsRecommendedList);
        } catch (JsonSyntaxException e) {
          if(loader!= null) loader.onError(-1, null);
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    },args);
  }

  /**
   * Fetches the current subscriptions with packet.available included, through DataSource.call
   * rather than the callCache used by subscriptions. It stores them in DataMain, then notifies the
   * loader.
   */
  public static void subscriptionsCached(final Subscription.Loader loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("includes", "packet.available");
     DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Subscription[] sub = gson.fromJson(response, Subscription[].class);
          // DataMain is updated before the callback, so the loader, debt() and getUserState all
          // see the new list.
          DataMain.setSubscription(sub);
          if (loader != null) loader.onLoad(sub);
        }  catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError e ) {
              if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }   catch (RuntimeException e) {
              if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    },args);
  }

  /**
   * The same request through DataSource.callCache, with the trailing arguments also used by
   * selfCached. It also catches OutOfMemoryError and GenericSignatureFormatError while parsing.
   */
  public static void subscriptions(final Subscription.Loader loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("includes", "packet.available");

    DataSource.callCache(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Subscription[] sub = gson.fromJson(response, Subscription[].class);
          DataMain.setSubscription(sub);
          if(loader!= null) loader.onLoad(sub);
        } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError | OutOfMemoryError | GenericSignatureFormatError e) {
          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        catch (RuntimeException e) {
          e.printStackTrace();
          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    }, args, false, 300000L);
  }

  /**
   * Uncached request that passes an extra false to DataSource.call; it stores and reports the same
   * way as subscriptions.
   */
  public static void subscriptionsNoCache(final Subscription.Loader loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("includes", "packet.available");

    DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Subscription[] sub = gson.fromJson(response, Subscription[].class);
          DataMain.setSubscription(sub);
          if(loader!= null) loader.onLoad(sub);
        } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError  e) {
          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        catch (RuntimeException e) {
          e.printStackTrace();
          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    }, args, false);
  }


  /**
   * Offers the cheapest base packet from Packet.packets, with its price as the sum. minSum == 0
   * also means that nothing has been chosen yet, so a zero-priced base packet is replaced by any
   * later one: prices 300, 0, 200 end at 200. With no base packets, the Debt has a null packet and
   * sum 0.
   */
  static public Debt emptyDebt() {

    float minSum = 0;

    Packet packet = null;

    if(Packet.packets != null) {
      for (Packet packet1 : Packet.packets) {
        if (packet1.base) {
          if ((minSum == 0) || (minSum > packet1.price)) {
            minSum = packet1.price;
            packet = packet1;
          }
        }
      }
    }

    return new Debt(packet,minSum);
  }

  /**
   * Works out what the user must pay soon. It returns null when no user is loaded, when payment is
   * not allowed, when a running base subscription renews with a card stored, or when nothing falls
   * due. It returns emptyDebt() when no subscriptions are loaded, and Debt(0, 0) when
   * subscriptions exist but DataMain has no base.
   */
  static public Debt debt() {

    Subscription baseSubscription = DataMain.instance().getBase();
    if(user == null) return  null;
    if(!Users.allowPayment()) return null;

    // Starts 1 ms above the 259 200 000 ms (72-hour) window, so any subscription ending inside the
    // window lowers it.
    long minTime = (long) 259200 * 1000+1;
    // The balance is subtracted first. With a balance of 100 and two subscriptions ending inside
    // the window priced 150 and 80, the total is -100 + 150 + 80 = 130.
    float total = - user.userBalanceValue();
    Subscription[] subscriptions = DataMain.instance().getSubscriptions();

    if(subscriptions == null || subscriptions.length == 0 ) {
      Log.i(TAG,"emptyDebt");
      return emptyDebt();
    }
    if(baseSubscription != null) {
      Log.i(TAG, "debt subscription");
      for (Subscription item : subscriptions) {
        if (!item.isPaused) {
          // A running base subscription that renews while at least one card is stored ends the
          // calculation with null, whatever the other subscriptions owe.
          if (item.packet.base && item.renew && user.cardCount() > 0) {
            return null;
          }
          Log.i(TAG, "debt item.endAt: " + item.endAt);

          Date tm = TimeFunc.parse(item.endAt);
          Log.i(TAG, "tm: " + TimeFunc.fullDate().format(tm));
          Log.i(TAG, "tm2: " + TimeFunc.fullDate2().format(tm));

          Log.i(TAG, "l tm: " + TimeFunc.fullDate().format(System.currentTimeMillis()));
          Log.i(TAG, "l tm2: " + TimeFunc.fullDate2().format(System.currentTimeMillis()));

          // Milliseconds until this subscription ends. The value is negative once it has ended,
          // and that still counts as inside the window.
          long endTime = tm.getTime() - System.currentTimeMillis();
          Log.i(TAG, "price: " + item.packet.price + " dif:" + endTime + " dif: " + TimeFunc.fullDate().format(endTime));
          Log.i(TAG, "debt dif time: " + endTime + " check time:" + minTime);
          // minTime tracks the earliest end among the subscriptions that are not paused.
          if (minTime > endTime) {
            Log.i(TAG, "debt dif time: " + endTime + " use time: " + endTime);

            minTime = endTime;
          }
          // Only subscriptions ending within the 72-hour window add their price; later ones affect
          // only minTime.
          if (endTime < 259200000L) {
            total += item.packet.price;
            Log.i(TAG, ">>>debt dif time: " + endTime + " use time:" + minTime + " total sum: " + total + " dif:" + endTime + " dif: " + TimeFunc.timeShort().format(endTime) + " subscription: " + item.id);
          }
        }
      }
      //base subscribe
      if(baseSubscription.packet.price == 0) {
        // A zero-priced base subscription decides the result by itself: within the window it gives
        // a zero-sum Debt with its own remaining time, otherwise null, and the accumulated total
        // is ignored.
        long endTime = TimeFunc.parse(baseSubscription.endAt).getTime() - System.currentTimeMillis();
        if(endTime < 259200000L) {
          Log.i(TAG,">debt time: "+endTime + " sum: " + 0.0f);
          return new Debt(endTime, 0f);
        } else {
          return null;
        }
      }

      Log.i(TAG,"total: " + total +" time:" + minTime +" dif: " + TimeFunc.timeShort().format(minTime));
      Log.i(TAG,"total: " + total +" time:" + minTime +" dif: " + TimeFunc.timeShort().format(minTime));
      // Both conditions must hold. In the example above, with the earliest end 24 h away, Debt(86
      // 400 000, 130) is returned; a balance of 300 would make the total -70 and return null.
      if(minTime < 259200000L &&  total > 0) {
        return new Debt(minTime,total);
      }
      return null;
    }

    // Reached when subscriptions exist but DataMain reports no base subscription.
    return new Debt(0,0f);
  }

  /**
   * Looks the subscription up in DataMain by id. If it is not there, the loader gets onLoad(null)
   * at once without any request, so loader must be non-null in that case. Otherwise it DELETEs
   * users/self/subscriptions/<id> and wraps the returned subscription in a one-element array.
   */
  public static void unSubscribe(int subscription_id, final Subscription.Loader loader) {
    Subscription subscription =  DataMain.instance().getSubscription(subscription_id);

    if(subscription == null) {
      loader.onLoad(null);
    } else {
      DataSource.delete(new String[]{"users", "self", "subscriptions", subscription.getStringId()}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          Gson gson = new Gson();

          Subscription sub = gson.fromJson(response, Subscription.class);
          if (loader != null) loader.onLoad(new Subscription[]{sub});

        }

        @Override
        public void onError(int code, Message message) {

          if (loader != null) loader.onError(code, message);
        }
      });
    }
  }

  /**
   * Posts a one-element AddPacket body, with paytype=async as arguments. The metrics event is sent
   * before the response is parsed, and parse failures are reported with code -2 rather than -1.
   */
  public static void subscribe(final int packet_id,final Subscription.Loader loader) {
    final AddPacket[] packet = {new AddPacket(packet_id)};

    HashMap<String, String> args = new HashMap<>();
    args.put("paytype","async");

    DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Metrics.event("subscriptions_accept", packet_id);
          Subscription[] sub = gson.fromJson(response, Subscription[].class);
          if(loader!= null) loader.onLoad(sub);
        } catch (JsonSyntaxException | IllegalStateException e) {
          e.printStackTrace();
          if(loader!= null) loader.onError(-2, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    }, packet,args);
  }

  /**
   * Multi-packet form: one AddPacket per packet in a single request, and one subscriptions_accept
   * event per packet id, sent only after the response has parsed.
   */
  public static void subscribes(Packet[] packets,final Subscription.Loader loader) {
    final Users.AddPacket[] packet = new Users.AddPacket[packets.length];
    for(int i=0;i < packets.length ;i++) {
      packet[i] = new Users.AddPacket(packets[i].id);
    }

    HashMap<String, String> args = new HashMap<>();
    args.put("paytype","async");

    DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Subscription[] sub = gson.fromJson(response, Subscription[].class);
          for(AddPacket packet1:packet) {
            Metrics.event("subscriptions_accept", packet1.packet_id);
          }

          if(loader!= null) loader.onLoad(sub);
        } catch (JsonSyntaxException | IllegalStateException e) {
          e.printStackTrace();
          if(loader!= null) loader.onError(-2, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        if(loader!= null) loader.onError(code, message);
      }
    }, packet,args);
  }

  /**
   * Recommended programs for the user. Parse failures, runtime exceptions and the listed errors
   * are all reported as onError(-1) with the exception message.
   */
  public static void recommended(final Program.Loader loader) {

    DataSource.call(new String[]{"users", "self", "programs", "recommended"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        try {
          Gson gson = new Gson();
          Program[] programs = gson.fromJson(response, Program[].class);
          if(loader!= null) loader.onLoad(programs);
        } catch (JsonSyntaxException | IllegalStateException e) {
          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        catch (RuntimeException | VerifyError | NoSuchFieldError | NoClassDefFoundError | OutOfMemoryError  e) {
          if(loader!= null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }

      }

      @Override
      public void onError(int code, Message message) {
        loader.onError(code, message);
      }
    }, null);
  }

  /**
   * Adds a program to favorites and reports onLoad(null); the response body is not read.
   */
  public static void favorites(Program program, final Content.LoaderOne loader) {

    HashMap<String, String> args = new HashMap<>();
    args.put("program_id",String.valueOf(program.id));

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message message) {
        loader.onError(code, message);
      }
    }, args);
  }

  /**
   * Adds a program to favorites and returns the program from the response, with a Program.Favorite
   * attached that holds the new favorite's id, the id that favoritesDelete takes.
   */
  public static void favorites(Program program, final Program.LoaderOne loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("program_id",String.valueOf(program.id));

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        Favorite favorite = gson.fromJson(response, Favorite.class);

        favorite.program.favorite = new Program.Favorite();
        favorite.program.favorite.id = favorite.id;
        loader.onLoad(favorite.program);
      }

      @Override
      public void onError(int code, Message message) {
        loader.onError(code, message);
      }
    }, args);
  }

  /**
   * DELETEs users/self/favorites/<id> and returns the program from the response with its favorite
   * cleared, or null when the response has no program.
   */
  public static void favoritesDelete(String id, final Program.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        Favorite favorite = gson.fromJson(response, Favorite.class);

        if(favorite.program != null) {
          favorite.program.favorite = null;
        }
        loader.onLoad(favorite.program);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    });
  }

  /**
   * Deletes a favorite and reports onLoad(null) without reading the response.
   */
  public static void favoritesDelete(String id, final Content.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    });
  }

  /**
   * Deletes a favorite and returns the response's video with its favorite cleared.
   */
  public static void favoritesDelete(String id, final Video.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        Favorite favorite = gson.fromJson(response, Favorite.class);
        favorite.video.favorite = null;
        loader.onLoad(favorite.video);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    });
  }

  /**
   * Same as the program variant, but it sends video_id and attaches a Video.Favorite holding the
   * new id.
   */
  public static void favorites(Video video, final Video.LoaderOne loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("video_id",String.valueOf(video.id));

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        Favorite favorite = gson.fromJson(response, Favorite.class);

        favorite.video.favorite = new Video.Favorite();
        favorite.video.favorite.id = favorite.id;
        loader.onLoad(favorite.video);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    }, args);
  }

  /**
   * Sends channel_id; the returned channel's favorite is also built as a Video.Favorite holding
   * the new id.
   */
  public static void favorites(Channel channel, final Channel.LoaderOne loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("channel_id",String.valueOf(channel.id));

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        Favorite favorite = gson.fromJson(response, Favorite.class);

        favorite.channel.favorite = new Video.Favorite();
        favorite.channel.favorite.id = favorite.id;
        loader.onLoad(favorite.channel);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    }, args);
  }

  /**
   * Sends content_type=content with the content id and reports onLoad(null) without reading the
   * response.
   */
  public static void favorites(Content content, final Content.LoaderOne loader) {
    HashMap<String, String> args = new HashMap<>();
    args.put("content_type", "content");
    args.put("content_id",content.id);

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    }, args);
  }

  /**
   * Reads users/self/favorites into a single Favorite object.
   */
  public static void favorites( final Favorite.LoaderOne loader) {
    DataSource.call(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String response) {
        Gson gson = new Gson();
        Favorite favorite = gson.fromJson(response, Favorite.class);
        loader.onLoad(favorite);
      }

      @Override
      public void onError(int code, Message message) {
        if(loader!=null) loader.onError(code,message);
      }
    }, null);
  }


  /**
   * Checks in order: fail-over mode, no user, subscriptions not yet loaded into DataMain, and only
   * then the user's own state from getUserState.
   */
  public static String getCurrentUserStatus() {

  if(a24hApplication.isFailOver) return  "fail_over";
  if(user == null) return  "not_login";
  Subscription[] subscriptions = DataMain.instance().getSubscriptions();
  if(subscriptions == null) return  "not_loading";
  return user.getUserState();
  }

  /**
   * Returns the packet ids of all loaded subscriptions as a JSON array, for example "[3,7]", or
   * "[]" when there is no user or no subscription list.
   */
  public static String getCurrentUserSubscriptions() {
    if(user == null) return  "[]";
    Subscription[] subscriptions = DataMain.instance().getSubscriptions();
    if(subscriptions == null) return  "[]";
    ArrayList ids = new ArrayList();

    for(Subscription subscription:subscriptions) {
      ids.add(subscription.packet.id);
    }
    Gson gson = new Gson();
    return gson.toJson(ids);
  }

  /**
   * Prefers the user's provider id, then the network's, and falls back to 0.
   */
  public static long getCurrentProvider() {
    if(user != null && user.provider != null)
      return user.provider.id;
    else if(network != null && network.provider != null) {
        return network.provider.id;
    }
    return 0;

  }


  /**
   * Ranks the subscriptions that are not paused. A paid base packet gives "full_payment", and a
   * paid extra gives "payment" unless full_payment is already set. A free packet counts only while
   * the result is still "free": "promo" for a base packet, "promo_exist" otherwise.
   */
  public String getUserState() {
    if(is_guest) return "guest";

    String result = "free";
    Subscription[] subscriptions = DataMain.instance().getSubscriptions();
    if(subscriptions != null) {
      // The loop variable is a Subscription that shadows the static user.
      for(Subscription user: subscriptions) {

        if(user == null || user.packet == null || user.isPaused) continue;
        if(user.packet.price>0) {
          if(user.packet.base) {
            result = "full_payment";
          } else {
            if(!result.equals("full_payment"))
              result = "payment";
          }
        } else {
          if(result.equals("free")) {
            if(user.packet.base)
              result = "promo";
            else
              result = "promo_exist";
          }
        }
      }
    }
    // The base subscription then overrides the ranking: none gives "free" and a zero-priced one
    // gives "promo", so a free base plus a paid extra reports "promo" rather than "payment".
    Subscription baseSubscription1 = DataMain.instance().getBase();
    if(baseSubscription1  == null || baseSubscription1.packet == null) {
      return "free";
    } else {
      if(baseSubscription1.packet.price == 0) {
        return "promo";
      }
    }
    return result;
  }

  /**
   * True when any account of the loaded user has is_payment_allowed, and false without a user or
   * accounts; getAccount applies the same test.
   */
  public static boolean allowPayment() {
    if(user == null || user.accounts == null) return  false;
    else {
      for (Users.Account account: user.accounts) {
        if(account.is_payment_allowed) {
          return true;
        }
      }
      return false;
    }
  }

}
