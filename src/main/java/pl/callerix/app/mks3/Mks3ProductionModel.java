/*
 * Holds a fixed catalogue of eleven print positions on shirt and shorts, and reads from a
 * key/value state source whether each one is selected, what text it carries and which image it
 * uses. selectedItems filters the catalogue by each item's enable key, while previewText and
 * imageUri choose state keys by the item id, so adding an item also means extending those id
 * checks.
 */
package pl.callerix.app.mks3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Mks3ProductionModel {
    /**
     * Unmodifiable, and its order is the order in which items are selected and compiled.
     */
    private static final List<Item> ALL;
    static { ArrayList<Item> x=new ArrayList<>(); x.add(new Item("shirt_front_crest","HERB — KOSZULKA PRZÓD","front_show_crest","shirt_front_crest_export","herb_koszulka_przod",true)); x.add(new Item("shirt_front_sponsor","LOGO SPONSORA — KOSZULKA PRZÓD","front_show_sponsor","shirt_front_sponsor_export","sponsor_koszulka_przod",true)); x.add(new Item("shirt_front_number","MAŁY NUMER — KOSZULKA PRZÓD","front_show_number","shirt_front_number_export","numer_koszulka_przod",false)); x.add(new Item("shirt_back_name","NAZWISKO — KOSZULKA TYŁ","back_show_person","shirt_back_name_export","nazwisko_koszulka_tyl",false)); x.add(new Item("shirt_back_number","NUMER — KOSZULKA TYŁ","back_show_number","shirt_back_number_export","numer_koszulka_tyl",false)); x.add(new Item("shirt_back_club","NAZWA KLUBU — KOSZULKA TYŁ","back_show_club","shirt_back_club_export","klub_koszulka_tyl",false)); x.add(new Item("shorts_front_number","NUMER — SPODENKI PRZÓD","shorts_front_show_number","shorts_front_number_export","numer_spodenki_przod",false)); x.add(new Item("shorts_front_crest","HERB — SPODENKI PRZÓD","shorts_front_show_crest","shorts_front_crest_export","herb_spodenki_przod",true)); x.add(new Item("shorts_front_sponsor","LOGO SPONSORA — SPODENKI PRZÓD","shorts_front_show_sponsor","shorts_front_sponsor_export","sponsor_spodenki_przod",true)); x.add(new Item("shorts_back_sponsor","LOGO SPONSORA — SPODENKI TYŁ","shorts_back_show_sponsor","shorts_back_sponsor_export","sponsor_spodenki_tyl",true)); x.add(new Item("shorts_back_text","NAPIS — SPODENKI TYŁ","shorts_back_show_text","shorts_back_text_export","napis_spodenki_tyl",false)); ALL=Collections.unmodifiableList(x); }
    static List<Item> allItems(){return ALL;}
    /**
     * Keeps catalogue order and returns a new list on each call.
     */
    static List<Item> selectedItems(StateSource state){ArrayList<Item> out=new ArrayList<>();for(Item i:ALL)if(i.selected(state))out.add(i);return out;}

    interface StateSource { String get(String key, String fallback); }

    /**
     * Only "1" or a case-insensitive "true" count as true; the default is passed as "1"/"0", so a
     * missing key yields the default, while any other stored value such as "yes" reads as false.
     */
    static boolean readBool(StateSource s,String k,boolean d){String v=s.get(k,d?"1":"0");return "1".equals(v)||"true".equalsIgnoreCase(v);}

    static final class Item {
        final String id, title, enabledKey, profilePrefix, baseFileName;
        final boolean image;
        Item(String id,String title,String enabledKey,String profilePrefix,String baseFileName,boolean image){this.id=id;this.title=title;this.enabledKey=enabledKey;this.profilePrefix=profilePrefix;this.baseFileName=baseFileName;this.image=image;}
        /**
         * An item with no stored flag is not selected.
         */
        boolean selected(StateSource s){return readBool(s,enabledKey,false);}
        /**
         * Image items need a source URI, the others non-empty text.
         */
        boolean hasPayload(StateSource s){return image?!imageUri(s).isEmpty():!previewText(s).isEmpty();}
        String payloadProblem(StateSource s){return hasPayload(s)?"":(image?"BRAK GRAFIKI ŹRÓDŁOWEJ":"BRAK TREŚCI / NUMERU");}
        /**
         * The three number items share the "player_number" key, so they always show the same
         * number; image items and unknown ids get "".
         */
        String previewText(StateSource s){switch(id){case "shirt_front_number":return s.get("player_number","").trim();case "shirt_back_number":return s.get("player_number","").trim();case "shirt_back_name":return s.get("back_person","").trim();case "shirt_back_club":return s.get("back_club","").trim();case "shorts_front_number":return s.get("player_number","").trim();case "shorts_back_text":return s.get("shorts_back_text","").trim();default:return "";}}
        /**
         * "crest" is checked before "sponsor", so an id containing both would use the crest URI;
         * ids with neither get "".
         */
        String imageUri(StateSource s){if(id.contains("crest"))return s.get("crest_uri","").trim();if(id.contains("sponsor"))return s.get("sponsor_uri","").trim();return "";}
    }
}
