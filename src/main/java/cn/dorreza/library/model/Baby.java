/*
 * Public id, name and portrait fields, with equality decided by babyId alone.
 */
package cn.dorreza.library.model;

/**
 * A child of the family, as BabyManager keeps it (SysNo, RealName, PortraitId).
 */
public class Baby {
    public String babyId;
    public String babyName;
    public String headUrl;

    /**
     * Two babies are the same baby when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Baby)) {
            return false;
        }
        Baby other = (Baby) o;
        // Name and head url are ignored, and two babies whose ids are both null count as equal.
        return babyId == null ? other.babyId == null : babyId.equals(other.babyId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return babyId == null ? 0 : babyId.hashCode();
    }
}
