/*
 * Holds one flower choice: an index, a name, an image link, a SKU code and a count.
 */
package cn.dorreza.library.model;

/**
 * A bunch of flowers that can be sent to a storyteller.
 */
public class SendFlower {
    private int flowerIndex;
    private String flowerName;
    /**
     * flowerImageUrl is stored as an unparsed string.
     */
    private String flowerImageUrl;
    private String flowerSkuCode;
    /**
     * flowerNumber is an int with no bound, so zero or negative values are stored as given.
     */
    private int flowerNumber;

    public void setFlowerIndex(int flowerIndex) {
        this.flowerIndex = flowerIndex;
    }

    public String getFlowerName() {
        return flowerName;
    }

    public void setFlowerName(String flowerName) {
        this.flowerName = flowerName;
    }

    public String getFlowerImageUrl() {
        return flowerImageUrl;
    }

    public void setFlowerImageUrl(String flowerImageUrl) {
        this.flowerImageUrl = flowerImageUrl;
    }

    public void setFlowerSkuCode(String flowerSkuCode) {
        this.flowerSkuCode = flowerSkuCode;
    }

    public int getFlowerNumber() {
        return flowerNumber;
    }

    public void setFlowerNumber(int flowerNumber) {
        this.flowerNumber = flowerNumber;
    }
}
