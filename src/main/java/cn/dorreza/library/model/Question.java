/*
 * Holds one test question: its number, its text, the list of choices and the answer picked, where
 * each choice is an id plus text. Question and its nested choice class are both Serializable, so a
 * whole question, choices included, can be written with Java serialization.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * A question of a reading test.
 */
public class Question implements Serializable {
    private String QuestionNo;
    private String Question;
    private List<ChoicesEntity> Choices;
    /**
     * The Id of the choice the user picked; null until one is picked.
     */
    private String Answer;

    public String getQuestionNo() {
        return QuestionNo;
    }

    public void setQuestionNo(String questionNo) {
        QuestionNo = questionNo;
    }

    public String getQuestion() {
        return Question;
    }

    public void setQuestion(String question) {
        Question = question;
    }

    public List<ChoicesEntity> getChoices() {
        return Choices;
    }

    public void setChoices(List<ChoicesEntity> choices) {
        Choices = choices;
    }

    public String getAnswer() {
        return Answer;
    }

    public void setAnswer(String answer) {
        Answer = answer;
    }

    /**
     * Must stay Serializable: serializing a Question also writes each choice in its list, and a
     * choice that was not serializable would make that throw NotSerializableException.
     */
    public static class ChoicesEntity implements Serializable {
        private String Id;
        private String Content;

        public String getId() {
            return Id;
        }

        public void setId(String id) {
            Id = id;
        }

        public String getContent() {
            return Content;
        }

        public void setContent(String content) {
            Content = content;
        }
    }
}
