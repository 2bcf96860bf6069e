package app.lft.core
