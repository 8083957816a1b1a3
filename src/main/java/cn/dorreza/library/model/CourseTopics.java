/*
 * Holds a question-and-answer course by extending CourseEntity with a content type, a content
 * picture and a list of question items. Each ItemsEntity carries one question with its ids, raw
 * timestamps, optional audio, a list of ChoicesEntity options and an answer stored as a list of
 * string lists. Both nested classes are Serializable, so Java serialization can write the items.
 * No setter checks or copies its argument; each stores the reference it is given.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * 问答课程
 *
 */
public class CourseTopics extends CourseEntity {


    /**
     * ContentType : 6
     * Items : [{"ContentSysNo":10,"Question":"问题是什么？","CreateDate":20170217114009,"ModifyDate":20170217114009,"SysNo":15,"Choices":[{"SN":"1","Desc":"问题描述"}],"Answer":[["B"]]}]
     */

    private int ContentType;
    private String ContentPicture;
    /**
     * Stored by reference, so getItems returns this same list and any change a caller makes to it
     * shows up here; it is null until setItems is called.
     */
    private List<ItemsEntity> Items;

    public int getContentType() {
        return ContentType;
    }

    public void setContentType(int ContentType) {
        this.ContentType = ContentType;
    }

    @Override
    public String getContentPicture() {
        return ContentPicture;
    }

    @Override
    public void setContentPicture(String ContentPicture) {
        this.ContentPicture = ContentPicture;
    }

    public List<ItemsEntity> getItems() {
        return Items;
    }

    public void setItems(List<ItemsEntity> Items) {
        this.Items = Items;
    }

    /**
     * Holds one question. It is static so it can be built without a CourseTopics instance, and it
     * is Serializable so that Java serialization writes it along with its Choices, whose elements
     * are Serializable too.
     */
    public static class ItemsEntity implements Serializable {
        /**
         * ContentSysNo : 10
         * Question : 问题是什么？
         * CreateDate : 20170217114009
         * ModifyDate : 20170217114009
         * SysNo : 15
         * Choices : [{"SN":"1","Desc":"问题描述"}]
         * Answer : [["B"]]
         */
        private String ShowType;
        private int ContentSysNo;
        private String Question;
        private String QuestionAudio;
        /**
         * CreateDate and ModifyDate are kept as raw long numbers; nothing here parses them as
         * dates or applies a time zone.
         */
        private long CreateDate;
        private long ModifyDate;
        private int SysNo;
        private List<ChoicesEntity> Choices;
        /**
         * The type allows several inner lists, each with any number of strings. The sample in the
         * comment above has one inner list holding a single string.
         */
        private List<List<String>> Answer;

        public String getShowType() {
            return ShowType;
        }

        public void setShowType(String showType) {
            ShowType = showType;
        }

        public String getQuestionAudio() {
            return QuestionAudio;
        }

        public void setQuestionAudio(String questionAudio) {
            QuestionAudio = questionAudio;
        }

        public void setContentSysNo(int ContentSysNo) {
            this.ContentSysNo = ContentSysNo;
        }

        public void setQuestion(String Question) {
            this.Question = Question;
        }

        public void setCreateDate(long CreateDate) {
            this.CreateDate = CreateDate;
        }

        public void setModifyDate(long ModifyDate) {
            this.ModifyDate = ModifyDate;
        }

        public void setSysNo(int SysNo) {
            this.SysNo = SysNo;
        }

        public void setChoices(List<ChoicesEntity> Choices) {
            this.Choices = Choices;
        }

        public void setAnswer(List<List<String>> Answer) {
            this.Answer = Answer;
        }

        public int getContentSysNo() {
            return ContentSysNo;
        }

        public String getQuestion() {
            return Question;
        }

        public long getCreateDate() {
            return CreateDate;
        }

        public long getModifyDate() {
            return ModifyDate;
        }

        public int getSysNo() {
            return SysNo;
        }

        public List<ChoicesEntity> getChoices() {
            return Choices;
        }

        public List<List<String>> getAnswer() {
            return Answer;
        }

        /**
         * Holds one selectable option: SN, Desc and an optional Picture, all plain strings that
         * stay null until set.
         */
        public static class ChoicesEntity implements Serializable{
            /**
             * SN : 1
             * Desc : 问题描述
             */
            private String SN;
            private String Desc;
            private String Picture;

            public void setSN(String SN) {
                this.SN = SN;
            }

            public void setDesc(String Desc) {
                this.Desc = Desc;
            }

            public void setPicture(String Picture) {
                this.Picture = Picture;
            }

            public String getSN() {
                return SN;
            }

            public String getDesc() {
                return Desc;
            }

            public String getPicture() {
                return Picture;
            }
        }
    }
}
