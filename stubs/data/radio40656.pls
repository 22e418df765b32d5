[playlist]
NumberOfEntries=1
File1={base}/stream
Title1=Radio 40656
Length1=-1
Version=2
