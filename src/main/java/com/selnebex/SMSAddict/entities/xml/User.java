/*
 * Maps a user element from server XML onto a plain bean through Simple XML annotations. The
 * library fills the private fields directly, and the getters and setters only read and replace
 * them. Renamed tags such as regDt, noOfCom, imgComms and bday are bound to descriptive field
 * names, while children not listed here are dropped because strict is false. Some values that look
 * like counts, such as downloads and total, are kept as unparsed text.
 */
package com.selnebex.SMSAddict.entities.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "user", strict = false)
public class User {
    /**
     * Each element without required = false must appear in the XML; if any one is missing, Simple
     * throws and no User is produced.
     */
    @Element
    private int userNo;
    @Element
    private String banStatus;
    @Element
    private int showQueue;
    /**
     * Bound by the tag name given in the annotation, not by the field name, so the field can be
     * renamed but regDt must match the XML exactly; the same applies to noOfCom, bdayDetail2017
     * and imgComms.
     */
    @Element(name = "regDt")
    private String registrationDate;
    @Element(name = "noOfCom")
    private int numberOfComments;
    /**
     * Optional: when this element is absent, the field simply stays null.
     */
    @Element(required = false)
    private String zodiacSign;
    @Element(name = "bdayDetail2017")
    private String birthdayDetail;
    @Element
    private String userColor;
    @Element(name = "imgComms")
    private int numberOfImageComments;
    /**
     * Inline list: the badge elements sit directly under user with no wrapping element, and each
     * one is bound to a Badge through that class's root name.
     */
    @ElementList(inline = true)
    private List<Badge> badgeList;
    @Element
    private String name;
    /**
     * Optional primitive: a missing age element leaves the default 0, which cannot be told apart
     * from a sent 0; imgLikes and tagRating below behave the same way.
     */
    @Element(required = false)
    private int age;
    @Element
    private int sex;
    /**
     * from, contact and pppath are optional strings and stay null when their elements are missing.
     */
    @Element(required = false)
    private String from;
    @Element(required = false)
    private String contact;
    @Element(required = false)
    private String pppath;
    /**
     * Required int: a missing element or non-integer text makes the whole user fail to load.
     */
    @Element
    private int views;
    /**
     * Kept as raw text, as is total, so no numeric check happens while reading and any content is
     * accepted.
     */
    @Element
    private String downloads;
    @Element
    private String status;
    @Element(required = false)
    private String selfStatus;
    /**
     * Read from bday; unlike birthdayDetail it is optional, so getBirthday may return null.
     */
    @Element(name = "bday", required = false)
    private String birthday;
    @Element
    private int agePrivacy;
    /**
     * Parsed as a double, so text such as 12.5 keeps its fraction, while non-numeric text makes
     * the read fail.
     */
    @Element
    private double pts;
    @Element
    private String total;
    @Element
    private String trend;
    /**
     * Path and Text together take only the text content of the lastSn child; with required =
     * false, a missing node leaves the field null.
     */
    @Path("lastSn")
    @Text(required = false)
    private String lastSn;
    @Element(required = false)
    private int imgLikes;
    @Element
    private int imgUploads;
    @Element
    private double imgScore;
    @Element(required = false)
    private double tagRating;
    /**
     * Required like imgUploads and imgScore; a user element lacking any of these three fails to
     * load.
     */
    @Element
    private String btmInfo;



    /**
     *
     * @return
     * The userNo
     */
    public int getUserNo() {
        return userNo;
    }

    /**
     *
     * @param userNo
     * The userNo
     */
    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    /**
     *
     * @return
     * The banStatus
     */
    public String getBanStatus() {
        return banStatus;
    }

    /**
     *
     * @param banStatus
     * The banStatus
     */
    public void setBanStatus(String banStatus) {
        this.banStatus = banStatus;
    }

    /**
     *
     * @return
     * The showQueue
     */
    public int getShowQueue() {
        return showQueue;
    }

    /**
     *
     * @param showQueue
     * The showQueue
     */
    public void setShowQueue(int showQueue) {
        this.showQueue = showQueue;
    }

    /**
     *
     * @return
     * The registrationDate
     */
    public String getRegistrationDate() {
        return registrationDate;
    }

    /**
     *
     * @param registrationDate
     * The registrationDate
     */
    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    /**
     *
     * @return
     * The numberOfComments
     */
    public int getNumberOfComments() {
        return numberOfComments;
    }

    /**
     *
     * @param numberOfComments
     * The noOfCom
     */
    public void setNumberOfComments(int numberOfComments) {
        this.numberOfComments = numberOfComments;
    }

    /**
     *
     * @return
     * The birthdayDetail
     */
    public String getBirthdayDetail() {
        return birthdayDetail;
    }

    /**
     *
     * @param birthdayDetail
     * The bdayDetail2017
     */
    public void setBirthdayDetail(String birthdayDetail) {
        this.birthdayDetail = birthdayDetail;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return
     * The age
     */
    public int getAge() {
        // Returns 0 both for a sent 0 and for a missing age element.
        return age;
    }

    /**
     *
     * @param age
     * The age
     */
    public void setAge(int age) {
        this.age = age;
    }

    /**
     *
     * @return
     * The sex
     */
    public int getSex() {
        return sex;
    }

    /**
     *
     * @param sex
     * The sex
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     *
     * @return
     * The from
     */
    public String getFrom() {
        return from;
    }

    /**
     *
     * @param from
     * The from
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     *
     * @return
     * The contact
     */
    public String getContact() {
        return contact;
    }

    /**
     *
     * @param contact
     * The contact
     */
    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     *
     * @return
     * The pppath
     */
    public String getPppath() {
        return pppath;
    }

    /**
     *
     * @param pppath
     * The pppath
     */
    public void setPppath(String pppath) {
        this.pppath = pppath;
    }

    /**
     *
     * @return
     * The views
     */
    public int getViews() {
        return views;
    }

    /**
     *
     * @param views
     * The views
     */
    public void setViews(int views) {
        this.views = views;
    }

    /**
     *
     * @return
     * The downloads
     */
    public String getDownloads() {
        return downloads;
    }

    /**
     *
     * @param downloads
     * The downloads
     */
    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    /**
     *
     * @return
     * The status
     */
    public String getStatus() {
        return status;
    }

    /**
     *
     * @param status
     * The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     *
     * @return
     * The selfStatus
     */
    public String getSelfStatus() {
        return selfStatus;
    }

    /**
     *
     * @param selfStatus
     * The selfStatus
     */
    public void setSelfStatus(String selfStatus) {
        this.selfStatus = selfStatus;
    }

    /**
     *
     * @return
     * The birthday
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     *
     * @param birthday
     * The bday
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     *
     * @return
     * The agePrivacy
     */
    public int getAgePrivacy() {
        return agePrivacy;
    }

    /**
     *
     * @param agePrivacy
     * The agePrivacy
     */
    public void setAgePrivacy(int agePrivacy) {
        this.agePrivacy = agePrivacy;
    }

    /**
     *
     * @return
     * The pts
     */
    public double getPts() {
        return pts;
    }

    /**
     *
     * @param pts
     * The pts
     */
    public void setPts(double pts) {
        this.pts = pts;
    }

    /**
     *
     * @return
     * The total
     */
    public String getTotal() {
        return total;
    }

    /**
     *
     * @param total
     * The total
     */
    public void setTotal(String total) {
        this.total = total;
    }

    /**
     *
     * @return
     * The trend
     */
    public String getTrend() {
        return trend;
    }

    /**
     *
     * @param trend
     * The trend
     */
    public void setTrend(String trend) {
        this.trend = trend;
    }

    /**
     *
     * @return
     * The lastSn
     */
    public String getLastSn() {
        // Null when the lastSn element was missing from the XML.
        return  lastSn;
    }

    /**
     *
     * @param lastSn
     * The lastSn
     */
    public void setLastSn(String lastSn) {
        this.lastSn =  lastSn;
    }

    public int getImgLikes() {
        // Returns 0 when imgLikes was absent from the XML.
        return imgLikes;
    }

    public void setImgLikes(int imgLikes) {
        this.imgLikes = imgLikes;
    }

    public int getImgUploads() {
        return imgUploads;
    }

    public void setImgUploads(int imgUploads) {
        this.imgUploads = imgUploads;
    }

    public double getImgScore() {
        return imgScore;
    }

    public void setImgScore(double imgScore) {
        this.imgScore = imgScore;
    }

    public double getTagRating() {
        // Returns 0.0 when the tagRating element was absent.
        return tagRating;
    }

    public void setTagRating(double tagRating) {
        this.tagRating = tagRating;
    }

    public String getBtmInfo() {
        return btmInfo;
    }

    public void setBtmInfo(String btmInfo) {
        this.btmInfo = btmInfo;
    }

    public String getZodiacSign() {
        // May return null because zodiacSign is optional in the XML.
        return zodiacSign;
    }

    public void setZodiacSign(String zodiacSign) {
        this.zodiacSign = zodiacSign;
    }

    public String getUserColor() {
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    public int getNumberOfImageComments() {
        return numberOfImageComments;
    }

    public void setNumberOfImageComments(int numberOfImageComments) {
        this.numberOfImageComments = numberOfImageComments;
    }

    public List<Badge> getBadgeList() {
        // Returns the stored list itself, not a copy, so edits made by the caller change this
        // user's badges.
        return badgeList;
    }

    public void setBadgeList(List<Badge> badgeList) {
        // Stores the given list by reference, so later changes to it by the caller show through
        // getBadgeList.
        this.badgeList = badgeList;
    }
}
