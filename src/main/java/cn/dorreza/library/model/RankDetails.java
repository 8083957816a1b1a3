/*
 * Models the reply for one child's ranking details. The outer object holds Code, Message and a
 * single Result; that Result holds the child's portrait, rank number, a title, a start and end
 * time, and the list of borrowed books. Each borrowed book carries its ISBN, name, cover id,
 * score, action time, a status code, and lists of audio and video strings. All levels store and
 * return values unchanged.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A child's place in a ranking and the books it read.
 */
public class RankDetails {
    private String Code;
    private String Message;
    /**
     * A single object, unlike the list in Rank; it is null until set, so reading it before the
     * reply is filled gives null.
     */
    private ResultEntity Result;

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public ResultEntity getResult() {
        return Result;
    }

    public void setResult(ResultEntity result) {
        Result = result;
    }

    public static class ResultEntity {
        private String KiddiePortrait;
        /**
         * RankingNum reads 0 until set, and no range is enforced.
         */
        private int RankingNum;
        private String Title;
        /**
         * StartDate and EndDate are independent longs; nothing here checks that EndDate is not
         * before StartDate.
         */
        private long StartDate;
        private long EndDate;
        private List<BorrowItemsEntity> BorrowItems;

        public String getKiddiePortrait() {
            return KiddiePortrait;
        }

        public void setKiddiePortrait(String kiddiePortrait) {
            KiddiePortrait = kiddiePortrait;
        }

        public int getRankingNum() {
            return RankingNum;
        }

        public void setRankingNum(int rankingNum) {
            RankingNum = rankingNum;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public long getStartDate() {
            return StartDate;
        }

        public void setStartDate(long startDate) {
            StartDate = startDate;
        }

        public long getEndDate() {
            return EndDate;
        }

        public void setEndDate(long endDate) {
            EndDate = endDate;
        }

        public List<BorrowItemsEntity> getBorrowItems() {
            return BorrowItems;
        }

        public void setBorrowItems(List<BorrowItemsEntity> borrowItems) {
            BorrowItems = borrowItems;
        }

        public static class BorrowItemsEntity {
            private String BookISBN;
            private String BookName;
            private String BookCoverId;
            /**
             * Score reads 0 until set and is not range-checked.
             */
            private int Score;
            private long ActionDate;
            /**
             * Status is a bare int code whose values are not defined here; it reads 0 until set.
             */
            private int Status;
            /**
             * Audios and Videos are separate lists. Each is null until set and shared by reference
             * with the caller that set it, so an item whose lists were never set holds null rather
             * than an empty list.
             */
            private List<String> Audios;
            private List<String> Videos;

            public String getBookISBN() {
                return BookISBN;
            }

            public void setBookISBN(String bookISBN) {
                BookISBN = bookISBN;
            }

            public String getBookName() {
                return BookName;
            }

            public void setBookName(String bookName) {
                BookName = bookName;
            }

            public String getBookCoverId() {
                return BookCoverId;
            }

            public void setBookCoverId(String bookCoverId) {
                BookCoverId = bookCoverId;
            }

            public int getScore() {
                return Score;
            }

            public void setScore(int score) {
                Score = score;
            }

            public long getActionDate() {
                return ActionDate;
            }

            public void setActionDate(long actionDate) {
                ActionDate = actionDate;
            }

            public int getStatus() {
                return Status;
            }

            public void setStatus(int status) {
                Status = status;
            }

            public List<String> getAudios() {
                return Audios;
            }

            public void setAudios(List<String> audios) {
                Audios = audios;
            }

            public List<String> getVideos() {
                return Videos;
            }

            public void setVideos(List<String> videos) {
                Videos = videos;
            }
        }
    }
}
