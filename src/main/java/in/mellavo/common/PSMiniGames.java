/*
 * Carries mini-game commands between the game's script side and a Flutter module. Outgoing calls
 * split a colon-separated argument string, build a JSON object with a route (a mini-game or
 * content name) and an action, and hand its text to FlutterBridge. In most of these builders a
 * failing put or parse is caught and the message is still sent with the fields set before the
 * failure; initLetterHunt sends only when every put succeeds. Calls coming back from Dart enter
 * through handleDartCall, which picks an event by name and forwards it to script callbacks under
 * psMiniGamesObj.
 */
package in.mellavo.common;

import android.util.Log;

import app.codec.MethodCall;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubBanners;

import org.json.JSONObject;

public class PSMiniGames {
    // Mini game name constants
    public static final String LETTER_RUSH = "LetterRush";
    public static final String BOGGLE = "Boggle";
    public static final String ANAGRAM = "anagram";
    public static final String WORD_SEARCH = "WordSearch";
    public static final String PSCONTENT = "PSContent";
    public static final String LETTER_HUNT = "LetterHunt";
    public static final String WORD_SEARCH_FOR_CONTENT = "word_search";
    public static final String BOGGLE_FOR_CONTENT = "boggle";

    /**
     * Sends one init message per name: "LetterRush:Boggle" gives two messages, with routes
     * LetterRush and Boggle. An empty string still splits into one empty name, so it sends one
     * message with an empty route.
     */
    public static void initMiniGames(String games){
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling initMiniGames");
        //games format [miniGame1:minigame2:minigame3...]
        String[] gamesArray = games.split(":");
        for(int i=0; i < gamesArray.length ; i++){
            JSONObject initMiniGameInfo =  new JSONObject();
            try{
                initMiniGameInfo.put("route" ,gamesArray[i]);
                initMiniGameInfo.put("action", "init");
            }
            catch (Exception ex){
                Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling initMiniGames catch");
            }
            FlutterBridge.sendDataToFlutterModule(initMiniGameInfo.toString(), false);
        }
    }

    /**
     * For LetterHunt the split fields go over unparsed, as a JSON array under config. For the
     * other games the five fields are read by position: "t-2:Weekly:50:10:5" gives
     * ticketsRequiredToPlay 2, tournamentName Weekly, coinsRequiredToPlay 50, eventTime 10 and
     * ftuePlayDelay 5. With fewer fields or a non-number, the catch stops at that field and the
     * message goes out with only the fields put before it.
     */
    public static void configData(String minigame,  String args){
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling configData " + args);
        // args contains multiple fields of data, it is sent in format ["ticketType:tournamentName:coinsForPlay:delayEventTime:delayFtuePlay"]
        String[] resultArgs =  args.split(":");
        JSONObject configDataInfo =  new JSONObject();
        try{
            configDataInfo.put("route", minigame);
            configDataInfo.put("action", "config");
            if (minigame.equals(LETTER_HUNT)){
                configDataInfo.put("config", JSONObject.wrap(resultArgs));
            }
            else{
                configDataInfo.put("ticketsRequiredToPlay", getRequiredTicketCount(resultArgs[0]));
                configDataInfo.put("tournamentName", resultArgs[1]);
                configDataInfo.put("coinsRequiredToPlay", Integer.parseInt(resultArgs[2]));
                configDataInfo.put("eventTime", Integer.parseInt(resultArgs[3]));
                configDataInfo.put("ftuePlayDelay", Integer.parseInt(resultArgs[4]));
            }
        }
        catch (Exception ex){
            Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling configData catch");
        }
        FlutterBridge.sendDataToFlutterModule(configDataInfo.toString(), false);
    }

    /**
     * Copies only the optional arguments that are present into one JSON object, which only the
     * handleMiniGamesData, objectRevealed and assetsDownloaded events forward. The event name
     * comes from argument a. Every path returns true, an unknown event name included, so the
     * result never signals an unhandled call.
     */
    public static boolean handleDartCall(MethodCall call) {
        String eventName = call.argument("a");
        JSONObject miniGamesData = new JSONObject();
        try {
            if(call.hasArgument("eventType"))
                miniGamesData.put("eventType", call.argument("eventType"));

            if(call.hasArgument("ticketsLeft"))
                miniGamesData.put("ticketsLeft", call.argument("ticketsLeft"));

            if(call.hasArgument("score"))
                miniGamesData.put("score", call.argument("score"));

            if(call.hasArgument("wordsSolved"))
                miniGamesData.put("wordsSolved", call.argument("wordsSolved"));

            if(call.hasArgument("longestWordFound"))
                miniGamesData.put("longestWordFound", call.argument("longestWordFound"));

            if(call.hasArgument("invalidWordsCount"))
                miniGamesData.put("invalidWordsCount", call.argument("invalidWordsCount"));

            if(call.hasArgument("objectIndex"))
                miniGamesData.put("objectIndex", call.argument("objectIndex"));

            if(call.hasArgument("objectsRevealedInSceneCount"))
                miniGamesData.put("objectsRevealedInSceneCount", call.argument("objectsRevealedInSceneCount"));

            if(call.hasArgument("objectsRevealedInStageCount"))
                miniGamesData.put("objectsRevealedInStageCount", call.argument("objectsRevealedInStageCount"));
        }
        catch(Exception ex){

        }

        switch(eventName) {
            case "handleMiniGamesData":
                handleMiniGamesData(miniGamesData);
                return true;
            case "initComplete":
                initComplete(call.argument("gameName"));
                return true;
            case "playInterstitial":
                playInterstitial();
                return true;
            case "onPlayAnotherAction":
                onPlayAnotherAction();
                return true;
            case "updatePSContentCheckAndDownloadStatus":
                updatePSContentCheckAndDownloadStatus();
                return true;
            case "objectRevealed":
                // Both Letter Hunt events pass the same collected argument object on to the script
                // side unchanged.
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntObjectRevealed", miniGamesData.toString());
                return true;
            case "assetsDownloaded":
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntAssetsDownloaded", miniGamesData.toString());
                return true;
            case "startRewardedVideo":
                // The call's method name, not one of its arguments, is what goes to the script
                // side as the route.
                startRewardedVideo(call.method);
                return true;
        }
        return true;
    }

    public static void updatePlayAnotherStatus(String minigame, String args) {
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus");
        JSONObject playAnotherStatusInfo = new JSONObject();
        String[] result = args.split(":");
        try {
            playAnotherStatusInfo.put("route", minigame);
            playAnotherStatusInfo.put("action", "updatePlayAnotherStatus");
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other first
            // field, an empty one included, sends false.
            playAnotherStatusInfo.put("enablePlayAnother", Boolean.parseBoolean(result[0]));
        } catch(Exception ex) {
            Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus catch");
        }
        FlutterBridge.sendDataToFlutterModule(playAnotherStatusInfo.toString(), false);
    }

    public static void playInterstitial() {
        Util.sendJSCallBack("psMiniGamesObj.playInterstitial", "");
    }

    public static void updatePSContentCheckAndDownloadStatus() {
        Util.sendJSCallBack("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }

    /**
     * Returns the number after the first hyphen: "t-3" gives 3. Without a hyphen the index 1
     * lookup throws. In configData that exception is caught before ticketsRequiredToPlay is put,
     * so the message carries only route and action.
     */
    public static int getRequiredTicketCount(String ticketInfo) {
        String[] splittedTicketInfo = ticketInfo.split("-");
        return Integer.parseInt(splittedTicketInfo[1]);
    }

    public static void startRewardedVideo(String route) {
        Log.i("WordPlanet", "PSMiniGames -> control reached on Native side and calling startRewardedVideo");
        Util.sendJSCallBack("psMiniGamesObj.startRewardedVideo", route);
    }

    /**
     * LetterHunt gets the whole argument string under info. The other games read four positional
     * fields and parse the first two as int, so "5:90000:ev1:space" gives currentTickets 5,
     * endTimeStamp 90000, miniEventID ev1 and puzzleTheme space. A value outside int range throws,
     * and the remaining fields are left out.
     */
    public static void playGame(String minigame, String args) {
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling playGame "+ minigame + args);
        JSONObject playGameInfo = new JSONObject();
        String[] result = args.split(":");
        try{
            playGameInfo.put("route", minigame);
            playGameInfo.put("action", "open");
            if (minigame.equals(LETTER_HUNT))
                playGameInfo.put("info", args);
            else {
                playGameInfo.put("currentTickets", Integer.parseInt(result[0]));
                playGameInfo.put("endTimeStamp", Integer.parseInt(result[1]));
                playGameInfo.put("miniEventID", result[2]);
                playGameInfo.put("puzzleTheme", result[3]);
            }
        }
        catch (Exception ex){
            Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling playGame catch");
        }
        boolean shouldShowFlutterBanner = PSMopubBanners.getShouldShowFlutterBanner();
        // The banner flag is read and the banner position chosen from the same minigame name
        // before the open message goes to the module.
        setFlutterBannerPosition(minigame);
        FlutterBridge.sendDataToFlutterModule(playGameInfo.toString(), true, false,shouldShowFlutterBanner);
    }

    public static void onRewardVideoComplete(String minigame) {
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling onRewardVideoComplete");
        JSONObject args = new JSONObject();
        try{
            args.put("route", minigame);
            args.put("action", "onreward_complete");
        }
        catch (Exception ex){
            Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }
        FlutterBridge.sendDataToFlutterModule(args.toString(), false);
    }

    /**
     * Reads "minigame:icon:coins" by position: "Boggle:3:120" gives route Boggle, icon 3 and
     * curCoins 120.
     */
    public static void sendIconForOutro(String args) {
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling sendIconForOutro "+ args);
        // args format should be "minigame:icon:coins"
        String[] result = args.split(":");
        JSONObject outroIconInfo = new JSONObject();
        try{
            outroIconInfo.put("route", result[0]);
            outroIconInfo.put("action", "update_data");
            outroIconInfo.put("icon", Integer.parseInt(result[1]));
            outroIconInfo.put("curCoins", Integer.parseInt(result[2]));
        }
        catch (Exception ex){
            Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }
        FlutterBridge.sendDataToFlutterModule(outroIconInfo.toString(), false);
    }

    public static void onPlayAnotherAction() {
        Util.sendJSCallBack("psMiniGamesObj.onPlayAnotherAction", "");
    }

    /**
     * Unlike initMiniGames, this sends a single message under the PSContent route, with one key
     * per name set to 1. Names are first mapped to content names, so "LetterRush:WordSearch" gives
     * the keys anagram and word_search. A repeated name just sets the same key again.
     */
    public static void initPSContent(String games){
        Log.d("WordPlanet", "PSMiniGames -> control reached on Native side initPSContent");
        // games format [contentName1:contentName2:contentName3:...]
        String[] gamesArray = games.split(":");
        JSONObject intiContentData =  new JSONObject();
        try{
            intiContentData.put("route" ,PSCONTENT);
            intiContentData.put("action", "init");
            for(int i=0; i < gamesArray.length ; i++){
                intiContentData.put(getContentNameFromGameName(gamesArray[i]), 1);
            }
        }
        catch (Exception ex){
            Log.d("WordPlanet", "PSMiniGames -> control reached on Native side and calling initPSContent catch");
        }
        FlutterBridge.sendDataToFlutterModule(intiContentData.toString(), false);
    }

    public static void passMinigamesDataToFlutter(String route, boolean shouldKnockKnock) {
        FlutterBridge.sendDataToFlutterModule(route, shouldKnockKnock);
    }

    /**
     * The send is inside the try, so if a put fails nothing is sent at all. The config string goes
     * over as given, not split.
     */
    public static void initLetterHunt(String config) {
        try{
            JSONObject initData =  new JSONObject();
            initData.put("route" , LETTER_HUNT);
            initData.put("action", "init");
            initData.put("config", config);
            Log.d("WordPlanet", "initLetterHunt init call ");
            FlutterBridge.sendDataToFlutterModule(initData.toString(), false);
        }
        catch (Exception ex){
        }
    }

    /**
     * Only the three listed names are renamed; any other name, LetterHunt for one, is returned
     * unchanged.
     */
    public static String getContentNameFromGameName(String gameName) {
        String contentName = gameName;
        switch(gameName) {
            case PSMiniGames.LETTER_RUSH:
                contentName = ANAGRAM;
                break;
            case PSMiniGames.BOGGLE:
                contentName = BOGGLE_FOR_CONTENT;
                break;
            case PSMiniGames.WORD_SEARCH:
                contentName = WORD_SEARCH_FOR_CONTENT;
                break;
        }
        return contentName;
    }

    public static void handleMiniGamesData(JSONObject miniGamesData) {
        Log.i("WordPlanet", "PSMiniGames -> control reached on Native side and calling handleMiniGamesData");
        Util.sendJSCallBack("psMiniGamesObj.handleMiniGamesData", miniGamesData.toString());
    }

    public static void initComplete(String gameName) {
        Util.sendJSCallBack("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    /**
     * LetterRush, Boggle and WordSearch pass true; every other name passes false.
     */
    public static void setFlutterBannerPosition(String minigame) {
        switch (minigame) {
            case LETTER_RUSH:
            case BOGGLE:
            case WORD_SEARCH:
                FlutterBridge.setFlutterBannerPositionTop(true);
                break;
            default:
                FlutterBridge.setFlutterBannerPositionTop(false);
                break;
        }
    }
}
