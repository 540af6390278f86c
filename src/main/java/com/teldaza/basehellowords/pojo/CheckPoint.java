/*
 * Holds one checkpoint of a course and lets Android pass it between components as a Parcelable.
 * writeToParcel writes eight fields in a fixed order, and both CREATOR and the Parcel constructor
 * read them back in that same order, so adding, removing or reordering a field means changing all
 * three together. positionBeforeGrouped is not among the eight, so a copy rebuilt from a Parcel
 * always has it at 0.
 */
package com.teldaza.basehellowords.pojo;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 课程的CheckPoint的javabean,子目录或课本<br/>
 *              {"Status":0,"Bcid":"4655ff69-8027-4f37-8e55-3ccd2583b0f3",
 *              "Progress"
 *              :0.0,"Bid":"693712eb-9dc0-430c-874a-1f66b63e0fc5","Index"
 *              :"b1u1","Name":"常用语"}
 */
@SuppressLint("ParcelCreator")
public class CheckPoint implements Parcelable {
	private String Cpid;// 课节的ID

	private String Bid;// 课程的ID

	private String Name;// 课节的名字

	private String Index;// 课节号,标记CheckPoint的顺序

	/**
	 * Progress is written and read with writeFloat and readFloat, so its type must stay float for
	 * the Parcel order to hold.
	 */
	private float progress;// 课节的进度

	private int status;// 表示该课是否可以开始学习

	private int isChange;// 判断该字段有值 表示是教材替换后作用的那个课节

	private String Version;// 该字段只和教材替换有关 表示新的教材的版本号

    private int positionBeforeGrouped;//课本列表进行分组之前的位置
    
	public String getCpid() {
		return Cpid;
	}

	public void setCpid(String cpid) {
		Cpid = cpid;
	}

	public String getBid() {
		return Bid;
	}

	public void setBid(String bid) {
		Bid = bid;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getIndex() {
		return Index;
	}

	public void setIndex(String index) {
		Index = index;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getIsChange() {
		return isChange;
	}

	public void setIsChange(int isChange) {
		this.isChange = isChange;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field is a file descriptor or other special object.
		return 0;
	}

	public CheckPoint() {

	}

	/**
	 * Reads fields in the same order writeToParcel wrote them; a Parcel holding anything else
	 * yields mismatched values.
	 */
	public CheckPoint(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * 实现Parcelable接口，用于activity或服务等之间的对象传送
	 */

	public static final Parcelable.Creator<CheckPoint> CREATOR = new Parcelable.Creator() {
		@Override
		public CheckPoint createFromParcel(Parcel in) {
			// Builds the object through setters rather than readFromParcel, repeating its read
			// order: Cpid, Bid, Name, Index, progress, status, isChange, Version.
			CheckPoint checkPoint = new CheckPoint();
			checkPoint.setCpid(in.readString());
			checkPoint.setBid(in.readString());
			checkPoint.setName(in.readString());
			checkPoint.setIndex(in.readString());
			checkPoint.setProgress(in.readFloat());
			checkPoint.setStatus(in.readInt());
			checkPoint.setIsChange(in.readInt());
			checkPoint.setVersion(in.readString());
			return checkPoint;
		}

		@Override
		public CheckPoint[] newArray(int size) {
			return new CheckPoint[size];
		}
	};

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	/**
	 * 从序列化后的对象中创建原始对象
	 */
	private void readFromParcel(Parcel in) {
		this.Cpid = in.readString();
		this.Bid = in.readString();
		this.Name = in.readString();
		this.Index = in.readString();
		this.progress = in.readFloat();
		this.status = in.readInt();
		this.isChange = in.readInt();
		this.Version = in.readString();
	}

	/**
	 * 将当前对象写入序列化结构中
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Cpid);
		dest.writeString(Bid);
		dest.writeString(Name);
		dest.writeString(Index);
		dest.writeFloat(progress);
		dest.writeInt(status);
		dest.writeInt(isChange);
		// Version is written last, so both readers must read it last; Parcel writes a null string
		// and reads it back as null.
		dest.writeString(Version);
	}

	public int getPositionBeforeGrouped() {
		return positionBeforeGrouped;
	}

	public void setPositionBeforeGrouped(int positionBeforeGrouped) {
		this.positionBeforeGrouped = positionBeforeGrouped;
	}
}
