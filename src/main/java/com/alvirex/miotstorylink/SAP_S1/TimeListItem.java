/*
 * Holds one time entry as mutable fields: an id, a title, a sequence number, integer start, close
 * and week values, raw start and close time strings, and start and close values kept as
 * minute-count strings. The Rh getters parse those minute strings and format them as zero-padded
 * hours and minutes.
 */
package com.alvirex.miotstorylink.SAP_S1;

public class TimeListItem {
    String main_id;
    int Sno;
    int iSM;
    int istart, iclose, iweek;
    String start_time, close_time;
    String start_h, close_h;
    String title_name;

    public void setStart_h(String pst){
        // A null input becomes "0", so getsSart_Rh can parse it and return 00:00.
        start_h = (pst == null) ? "0" : pst;
    }
    public String getsSart_h() {
        return start_h;
    }
    // start_h holds minutes; formatted as HH:MM
    public String getsSart_Rh() {
        String sReturn;
        // Throws NumberFormatException if start_h is not an integer, including when setStart_h was
        // never called and the field is still null.
        int iTime = Integer.parseInt(start_h);
        // For example, 605 gives 10:05, and 1500 gives 25:00 because hours are not wrapped.
        if(iTime == 0) sReturn = "00:00";
        else sReturn = String.format("%02d:%02d", iTime / 60, iTime % 60);
        return sReturn;
    }

    public void setClose_h(String pst){
        close_h = (pst == null) ? "0" : pst;
    }
    public String getsClose_h() {
        return close_h;
    }
    // close_h holds minutes; formatted as HH:MM
    public String getsClose_Rh() {
        String sReturn;
        // Fails the same way if setClose_h was never called.
        int iTime = Integer.parseInt(close_h);
        if(iTime == 0) sReturn = "00:00";
        else sReturn = String.format("%02d:%02d", iTime / 60, iTime % 60);
        return sReturn;
    }

    public void setStart_time(String pst){
        // Stored as given, with no null default, unlike start_h.
        start_time = pst;
    }
    public String getsSart_time() {
        return start_time;
    }
    public void setClose_time(String pst){
        close_time = pst;
    }
    public String getsClose_time(){
        return close_time;
    }
    public void setMain_id(String pmain_id) { main_id = pmain_id; }
    public String getMain_id() { return main_id; }
    public void setTitleName(String ptitle_name) { title_name = ptitle_name; }
    public String getTitleName() { return title_name; }
    public void setSno(int sno){
        Sno = sno;
    }
    public int getSno(){
        return Sno;
    }
    public void setSM(int pSM){
        iSM = pSM;
    }
    public int getSM(){ return iSM; }
    public void setStart(int pstart) { istart = pstart; }
    public int getStart() { return istart; }
    public void setClose(int pclose) { iclose = pclose; }
    public int getClose() { return iclose; }
    public void setWeek(int pweek) { iweek = pweek; }
    public int getWeek() { return iweek; }

}
