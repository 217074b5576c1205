package com.garsalix.ofd.enmu;

/** 骑缝章盖章页方式枚举*/
public enum KGQfzModeEnum {
	//所有页
	ALLPAGE,
	//奇数页
	ODDPAGE,
	//偶数页
	EVENPAGE;
}
