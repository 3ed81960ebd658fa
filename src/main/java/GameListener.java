/**
 * 游戏文本编号表：教程、冒险模式与挑战模式的关卡介绍在 txt.lang 中的下标
 */
public interface GameListener {
    /** 教程的 12 个步骤 */
    int[] tutorialTextIds = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59};

    /** 冒险模式 15 个关卡的介绍，按 findCardIndex 排序 */
    int[] adventureTextIds = {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91};

    /** 挑战模式 15 个关卡的介绍，按 findCardIndex 排序 */
    int[] challengeTextIds = {92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106};
}
