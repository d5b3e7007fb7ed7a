/*
 * Picks one line at random from a fixed list of eleven canned chat phrases. Each call to
 * getRandomStr rebuilds the list through setListStr and then draws an index, so getListStr returns
 * null until getRandomStr or setListStr has run once.
 */
package entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomString {
    private String randomStr;

    private List<String> listStr;

    public String getRandomStr() {
        this.setRandomStr();
        return randomStr;
    }

    public void setRandomStr() {
        this.setListStr();
        // A new Random is made on each draw; nextInt(size) yields 0 to 10 for the eleven entries,
        // so idx always falls inside the list.
        int idx = new Random().nextInt(this.getListStr().size());
        this.randomStr = listStr.get(idx);
    }

    public List<String> getListStr() {
        return listStr;
    }

    public void setListStr() {
        List<String> listStr = new ArrayList<>();
        listStr.add("Còn duyên kẻ đón người đưa");
        listStr.add("Buồn quá!");
        listStr.add("Buồn quá đi thôi!");
        listStr.add("Chán như con gián");
        listStr.add("Tìm anh kết nghĩa.");
        listStr.add("Đói quá");
        listStr.add("Chán quá");
        listStr.add("Vừa đói và chán");
        listStr.add("Không ai quan tâm em cả");
        listStr.add("Bị bố mắng");
        listStr.add("Hiu hiu");
        this.listStr = listStr;
    }
}
