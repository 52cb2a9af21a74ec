/*
 * Plain holder, kept outside the Realm, for one attendee question with its asker, speaker, like
 * count and entry date as text. The constructor fills each field with zero, an empty string or
 * false, so none starts null.
 */
package evnt.merck.Models;

public class AttendeeQuestionModel {
    public int ID;
    public String FromName;
    public String FromImageUrl;
    public String Question;
    public int LikeCount;
    public String SpeakerName;
    public String SpeakerImageUrl;
    public String EnteredDate;
    public Boolean IsAnonymous;

    public AttendeeQuestionModel() {
        this.ID = 0;
        this.FromName = "";
        this.FromImageUrl = "";
        this.Question = "";
        this.LikeCount = 0;
        this.SpeakerName = "";
        this.SpeakerImageUrl = "";
        this.EnteredDate = "";
        this.IsAnonymous = false;
    }
}
