package com.dorsania.sticker.data

/** 标签的移动方向。 */
enum class TagMove { Start, Left, Right, End }
