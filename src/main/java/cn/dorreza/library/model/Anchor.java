/*
 * Holds a profile's nickname, portrait, profile text and photo list, plus three lists of small
 * nested records: identifications, institutions and kids. Each field has a plain getter and setter
 * with no checks. Every list stays null until its setter runs, so readers must test for null
 * before iterating. Setters store the given list itself, so later changes the caller makes to that
 * list show through the getters.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A storyteller's home page, as "UserHomepage/Get-UserInfo" returns it.
 */
public class Anchor {
    private String Fid;
    private String NickName;
    private String Portrait;
    private String PersonalProfile;
    /**
     * Photo addresses as strings, in the order given.
     */
    private List<String> Photos;
    private List<IdentificationEntity> Identification;
    private List<EduInstitutionsEntity> EduInstitutions;
    private List<KidsEntity> Kids;

    public String getFid() {
        return Fid;
    }

    public void setFid(String fid) {
        Fid = fid;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getPortrait() {
        return Portrait;
    }

    public void setPortrait(String portrait) {
        Portrait = portrait;
    }

    public String getPersonalProfile() {
        return PersonalProfile;
    }

    public void setPersonalProfile(String personalProfile) {
        PersonalProfile = personalProfile;
    }

    public List<String> getPhotos() {
        return Photos;
    }

    public void setPhotos(List<String> photos) {
        Photos = photos;
    }

    public List<IdentificationEntity> getIdentification() {
        return Identification;
    }

    public void setIdentification(List<IdentificationEntity> identification) {
        Identification = identification;
    }

    public List<EduInstitutionsEntity> getEduInstitutions() {
        return EduInstitutions;
    }

    public void setEduInstitutions(List<EduInstitutionsEntity> eduInstitutions) {
        EduInstitutions = eduInstitutions;
    }

    public List<KidsEntity> getKids() {
        return Kids;
    }

    public void setKids(List<KidsEntity> kids) {
        Kids = kids;
    }

    /**
     * One identification label: a numeric Id and a display Name, both defaulting to 0 and null
     * until set.
     */
    public static class IdentificationEntity {
        private int Id;
        private String Name;

        public int getId() {
            return Id;
        }

        public void setId(int id) {
            Id = id;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }
    }

    /**
     * One educational institution linked to the profile, with the same Id and Name shape as
     * IdentificationEntity.
     */
    public static class EduInstitutionsEntity {
        private int Id;
        private String Name;

        public int getId() {
            return Id;
        }

        public void setId(int id) {
            Id = id;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }
    }

    /**
     * One child: the kindergarten it attends, by id and by name, and its age as a whole number.
     */
    public static class KidsEntity {
        private int KindergartenId;
        private String KindergartenName;
        private int Age;

        public int getKindergartenId() {
            return KindergartenId;
        }

        public void setKindergartenId(int kindergartenId) {
            KindergartenId = kindergartenId;
        }

        public String getKindergartenName() {
            return KindergartenName;
        }

        public void setKindergartenName(String kindergartenName) {
            KindergartenName = kindergartenName;
        }

        public int getAge() {
            return Age;
        }

        public void setAge(int age) {
            Age = age;
        }
    }
}
